package com.zensarix.vault.crypto

import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM helpers.
 *
 * The three-argument forms work on the bare GCM output (ciphertext + 16-byte tag) with an IV the
 * caller keeps; the two-argument forms and the streams put a fresh 12-byte IV in front of it, so a
 * file written by [encryptStream] decrypts with [decrypt] (key, data) and with [decryptStream].
 */
object AesGcm {
    const val IV_LEN = 12
    private const val TAG_BITS = 128
    private const val KEY_LEN = 32
    private val random = SecureRandom()

    fun generateDataKey(): ByteArray = ByteArray(KEY_LEN).also { random.nextBytes(it) }

    fun newIv(): ByteArray = ByteArray(IV_LEN).also { random.nextBytes(it) }

    fun encrypt(key: ByteArray, plain: ByteArray, iv: ByteArray): ByteArray =
        cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain)

    fun encrypt(key: ByteArray, plain: ByteArray): ByteArray {
        val iv = newIv()
        return iv + encrypt(key, plain, iv)
    }

    /** Throws (AEADBadTagException) for a wrong key or altered data. */
    fun decrypt(key: ByteArray, ct: ByteArray, iv: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(ct)

    fun decrypt(key: ByteArray, data: ByteArray): ByteArray =
        decrypt(key, data.copyOfRange(IV_LEN, data.size), data.copyOfRange(0, IV_LEN))

    /** Writes a fresh IV, then the GCM output of everything read from [input]. */
    fun encryptStream(key: ByteArray, input: InputStream, output: OutputStream) {
        val iv = newIv()
        output.write(iv)
        pump(cipher(Cipher.ENCRYPT_MODE, key, iv), input, output)
    }

    /** Reads the IV-prefixed layout of [encryptStream] and writes the plain bytes. */
    fun decryptStream(key: ByteArray, input: InputStream, output: OutputStream) {
        val iv = input.readNBytes(IV_LEN)
        require(iv.size == IV_LEN) { "密文过短" }
        pump(cipher(Cipher.DECRYPT_MODE, key, iv), input, output)
    }

    private fun pump(c: Cipher, input: InputStream, output: OutputStream) {
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            c.update(buf, 0, n)?.let { output.write(it) }
        }
        output.write(c.doFinal())
    }

    private fun cipher(mode: Int, key: ByteArray, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        }
}
