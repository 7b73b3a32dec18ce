package com.zensarix.vault.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The device-bound user key: an AES-GCM key in the Android keystore that wraps the KEK, so that a
 * biometric prompt holding its cipher can unwrap the KEK without the password. The IV is the
 * caller's.
 */
class KeyStoreManager {
    private val keyStore: KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    fun ensureKey() {
        if (keyStore.containsAlias(ALIAS)) return
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            // The caller supplies the IV it stores beside the wrapped KEK.
            .setRandomizedEncryptionRequired(false)
            .build()
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER).apply { init(spec) }.generateKey()
    }

    fun wrapWithUserKey(kek: ByteArray, iv: ByteArray): ByteArray =
        cipher(Cipher.ENCRYPT_MODE, requireKey(), iv).doFinal(kek)

    /** A decrypt cipher for the biometric prompt, or null when the key is gone. */
    fun prepareBiometricDecryptCipher(iv: ByteArray): Cipher? {
        val key = keyStore.getKey(ALIAS, null) as? SecretKey ?: return null
        return try { cipher(Cipher.DECRYPT_MODE, key, iv) } catch (_: Exception) { null }
    }

    fun unwrapWithUserKey(cipher: Cipher, wrapped: ByteArray): ByteArray = cipher.doFinal(wrapped)

    private fun requireKey(): SecretKey = keyStore.getKey(ALIAS, null) as SecretKey

    private fun cipher(mode: Int, key: SecretKey, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, iv)) }

    companion object {
        private const val PROVIDER = "AndroidKeyStore"
        private const val ALIAS = "vault_user_key"
    }
}
