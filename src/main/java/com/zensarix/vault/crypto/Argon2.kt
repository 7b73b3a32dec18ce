/*
 * Derives key bytes of a caller-chosen length from a password and salt with Argon2 version 1.3,
 * with the cost given by iterations, memory and parallelism; any context bytes are mixed in as
 * additional data.
 */
package com.zensarix.vault.crypto

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/** Argon2 (RFC 9106) on BouncyCastle. [type]: 0 = Argon2d, 1 = Argon2i, 2 = Argon2id. */
object Argon2 {
    fun hash(
        iterations: Int,
        memoryKib: Int,
        parallelism: Int,
        outLen: Int,
        password: ByteArray,
        salt: ByteArray,
        context: ByteArray? = null,
        type: Int = Argon2Parameters.ARGON2_id,
    ): ByteArray {
        val params = Argon2Parameters.Builder(type)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(iterations)
            .withMemoryAsKB(memoryKib)
            .withParallelism(parallelism)
            .withSalt(salt)
            .apply { if (context != null) withAdditional(context) }
            .build()
        val out = ByteArray(outLen)
        // generateBytes fills the whole out array, so outLen alone sets the length of the result.
        Argon2BytesGenerator().apply { init(params) }.generateBytes(password, out)
        return out
    }
}
