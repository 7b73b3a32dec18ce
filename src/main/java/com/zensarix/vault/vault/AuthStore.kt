/*
 * Keeps one authentication record as a single JSON object in auth.json under the app's files
 * directory, and each save replaces the whole file. save writes the five required fields, and adds
 * the two phrase fields only when they are non-null. load reads the fields back, returns null when
 * no file exists, and treats missing phrase keys as null. The companion's base64 helpers use no
 * line wrapping, and together with randomBytes they let callers turn raw bytes into these string
 * fields.
 */
package com.zensarix.vault.vault

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import org.json.JSONObject

/** Persists the authentication blob as JSON in auth.json. Values are stored as base64 strings. */
class AuthStore(context: Context) {

    private val file = File(context.filesDir, "auth.json")
    private val random = SecureRandom()

    data class Blob(
        val salt: String,
        val wrappedKek: String,
        val kekWrapIv: String,
        val check: String,
        val checkIv: String,
        // Optional; only written when present:
        val wrappedByPhrase: String? = null,
        val phraseWrapIv: String? = null
    )

    fun exists(): Boolean = file.exists()

    fun save(b: Blob) {
        val json = JSONObject().apply {
            put("salt", b.salt)
            put("wrappedKek", b.wrappedKek)
            put("kekWrapIv", b.kekWrapIv)
            put("check", b.check)
            put("checkIv", b.checkIv)
            // Leaving null fields out means load's has() checks are how absence is detected.
            if (b.wrappedByPhrase != null) put("wrappedByPhrase", b.wrappedByPhrase)
            if (b.phraseWrapIv != null) put("phraseWrapIv", b.phraseWrapIv)
        }
        file.writeText(json.toString())
    }

    fun load(): Blob? {
        if (!file.exists()) return null
        // A malformed file, or one missing any of the five required keys, makes JSONObject or
        // getString throw instead of returning a partial Blob.
        val json = JSONObject(file.readText())
        return Blob(
            salt = json.getString("salt"),
            wrappedKek = json.getString("wrappedKek"),
            kekWrapIv = json.getString("kekWrapIv"),
            check = json.getString("check"),
            checkIv = json.getString("checkIv"),
            wrappedByPhrase = if (json.has("wrappedByPhrase")) json.getString("wrappedByPhrase") else null,
            phraseWrapIv = if (json.has("phraseWrapIv")) json.getString("phraseWrapIv") else null
        )
    }

    /**
     * Draws n bytes from the one shared SecureRandom; n of 0 yields an empty array.
     */
    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    companion object {
        fun b64enc(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
        fun b64dec(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)
    }
}
