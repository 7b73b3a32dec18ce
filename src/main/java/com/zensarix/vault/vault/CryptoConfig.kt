package com.zensarix.vault.vault

import com.zensarix.vault.crypto.Argon2
import java.security.MessageDigest

object CryptoConfig {
    // Argon2 cost params.
    const val ARGON_T = 3
    /**
     * 47104 KiB = 46 × 1024.
     */
    const val ARGON_M_KIB = 47104  // 46 MiB
    const val ARGON_P = 4
    /**
     * 32-byte output, a 256-bit key.
     */
    const val KEY_LEN = 32
    const val TYPE = 2  // Argon2id

    // Fixed context string for the auth hash derivation.
    private val AUTH_CTX = "secure-album-auth-v1".toByteArray(Charsets.UTF_8)

    /** Derive the local KEK from password + salt. */
    fun deriveKek(password: ByteArray, salt: ByteArray): ByteArray =
        Argon2.hash(ARGON_T, ARGON_M_KIB, ARGON_P, KEY_LEN, password, salt, type = TYPE)

    /** Derive the account password hash (separate from KEK).
     *  Uses a salt derived from the username, not the local KEK salt.
     */
    fun deriveAuthHash(password: ByteArray, username: String): ByteArray =
        Argon2.hash(ARGON_T, ARGON_M_KIB, ARGON_P, KEY_LEN, password, authSaltFor(username), AUTH_CTX, type = TYPE)

    /** Deterministic 16-byte auth salt from username (SHA-256 truncated). */
    fun authSaltFor(username: String): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        // The prefix keeps this digest distinct from other SHA-256 uses of the bare username.
        val input = "secure-album-auth-salt:".toByteArray() + username.toByteArray()
        // First 16 of 32 digest bytes; the same username always gives the same salt, so the hash
        // is reproducible on any device.
        return md.digest(input).copyOfRange(0, 16)
    }
}
