/*
 * Talks to the vault backend over blocking HttpURLConnection calls, each run inside
 * withContext(Dispatchers.IO). Register or login posts a username and base64 password hash and
 * returns a Session whose token the manifest and blob calls send as a Bearer header. Every URL
 * comes from apiUrl, which reads AccountStore.baseUrl on each call, and every connection from
 * connect, which sets method, timeouts and optional headers. Any non-2xx status that a method does
 * not special-case becomes ApiError.Http carrying the server's error body.
 */
package com.zensarix.vault.cloud

import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 云后端的 HTTP 客户端（HttpURLConnection + JSON）。
 * 接口（base = {server}/api/）：
 *  - POST auth/register、auth/login（username + pwHash(b64)）→ {userId, token}　免 Bearer
 *  - vault/manifest  GET / PUT(octet-stream) / 404=尚无
 *  - vault/blobs     GET 清单
 *  - vault/blob      POST 用 multipart 字段 id/file
 *  - vault/blob/{id} GET / DELETE
 */
class VaultApi(private val account: AccountStore) {

    /**
     * Http holds the status code and the error body text; Network is thrown in this class only
     * when no server address is set, while exceptions from HttpURLConnection itself pass through
     * unwrapped.
     */
    sealed class ApiError(message: String) : Exception(message) {
        data class Http(val code: Int, val detail: String) : ApiError("HTTP $code: $detail")
        data class Network(val detail: String) : ApiError(detail)
    }

    data class Session(val userId: String, val token: String)
    data class BlobMeta(val id: String, val size: Long, val updatedAt: Long)

    // ---- URL ----
    private fun base(): String {
        /**
         * Read on every request, so a changed address applies to the next call.
         */
        val b = account.baseUrl
        if (b.isBlank()) return ""
        return if (b.endsWith("/")) b else "$b/"
    }

    private fun apiUrl(path: String): String {
        val b = base()
        // Fails before any connection is opened.
        if (b.isEmpty()) throw ApiError.Network("未配置服务器地址，请在设置中填写")
        return "${b}api/$path"
    }

    private fun connect(url: String, method: String, token: String? = null,
                        contentType: String? = null): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        // 30 s to connect, 60 s for each read.
        c.connectTimeout = 30_000
        c.readTimeout = 60_000
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        if (contentType != null) c.setRequestProperty("Content-Type", contentType)
        return c
    }

    private fun readJson(conn: HttpURLConnection): JSONObject {
        // Reading responseCode sends the request; the body comes from errorStream on failure,
        // which may be null, hence the "" fallback.
        val code = conn.responseCode
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.readText() ?: ""
        // Only the first 200 characters of the error body are kept.
        if (code !in 200..299) throw ApiError.Http(code, text.take(200))
        return JSONObject(text)
    }

    // ---- 账号 ----
    private suspend fun auth(path: String, username: String, pwHash: ByteArray): Session =
        withContext(Dispatchers.IO) {
            // No token here: the auth endpoints do not take a Bearer header.
            val c = connect(apiUrl(path), "POST", contentType = "application/json")
            c.doOutput = true
            c.outputStream.bufferedWriter().use { w ->
                w.write(JSONObject().apply {
                    put("username", username)
                    // The hash bytes go out as single-line base64.
                    put("pwHash", b64(pwHash))
                }.toString())
            }
            val out = readJson(c)
            // getString throws JSONException if userId or token is missing.
            Session(out.getString("userId"), out.getString("token"))
        }

    suspend fun register(username: String, pwHash: ByteArray) = auth("auth/register", username, pwHash)
    suspend fun login(username: String, pwHash: ByteArray) = auth("auth/login", username, pwHash)

    // ---- manifest ----
    suspend fun getManifest(token: String): ByteArray? = withContext(Dispatchers.IO) {
        val c = connect(apiUrl("vault/manifest"), "GET", token)
        val code = c.responseCode
        when {
            // 404 means the server has no manifest yet, so it returns null instead of an error.
            code == 404 -> null
            code in 200..299 -> c.inputStream.readBytes()
            else -> throw ApiError.Http(code, c.errorStream?.bufferedReader()?.readText() ?: "")
        }
    }

    suspend fun putManifest(token: String, bytes: ByteArray) = withContext(Dispatchers.IO) {
        val c = connect(apiUrl("vault/manifest"), "PUT", token,
            contentType = "application/octet-stream")
        c.doOutput = true
        c.outputStream.use { it.write(bytes) }
        val code = c.responseCode
        if (code !in 200..299) {
            throw ApiError.Http(code, c.errorStream?.bufferedReader()?.readText() ?: "")
        }
    }

    // ---- blobs ----
    suspend fun listBlobs(token: String): List<BlobMeta> = withContext(Dispatchers.IO) {
        // A response without a "blobs" array is treated as an empty list.
        val arr = readJson(connect(apiUrl("vault/blobs"), "GET", token))
            .optJSONArray("blobs") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // optLong gives 0 when size or updatedAt is absent.
            BlobMeta(o.getString("id"), o.optLong("size"), o.optLong("updatedAt"))
        }
    }

    suspend fun postBlob(token: String, id: String, file: File): BlobMeta =
        withContext(Dispatchers.IO) {
            // The same boundary string goes in the Content-Type header and in every part delimiter
            // below.
            val boundary = "secure_album_boundary_${System.currentTimeMillis().toString(16)}"
            val c = connect(apiUrl("vault/blob"), "POST", token,
                contentType = "multipart/form-data; boundary=$boundary")
            c.doOutput = true
            c.outputStream.run {
                // First part is the text field "id", then the file part, then the closing
                // delimiter ending in "--".
                write("--$boundary\r\n".toByteArray())
                write("Content-Disposition: form-data; name=\"id\"\r\n\r\n".toByteArray())
                write("$id\r\n".toByteArray())
                write("--$boundary\r\n".toByteArray())
                write("Content-Disposition: form-data; name=\"file\"; filename=\"$id.bin\"\r\n"
                    .toByteArray())
                write("Content-Type: application/octet-stream\r\n\r\n".toByteArray())
                // Streams the file into the request rather than loading it into memory.
                file.inputStream().use { it.copyTo(this) }
                write("\r\n".toByteArray())
                write("--$boundary--\r\n".toByteArray())
                flush()
            }
            val o = readJson(c)
            // Falls back to the sent id and the local file length when the response omits them;
            // updatedAt falls back to 0.
            BlobMeta(o.optString("id", id), o.optLong("size", file.length()), o.optLong("updatedAt"))
        }

    suspend fun getBlob(token: String, id: String, outFile: File): Unit = withContext(Dispatchers.IO) {
        val c = connect(apiUrl("vault/blob/$id"), "GET", token)
        val code = c.responseCode
        when {
            // Unlike getManifest, a missing blob is an error, with the id in the message.
            code == 404 -> throw ApiError.Http(404, "blob 不存在: $id")
            // Writes the body to outFile, replacing any existing content.
            code in 200..299 -> c.inputStream.use { inp -> outFile.outputStream().use { inp.copyTo(it) } }
            else -> throw ApiError.Http(code, c.errorStream?.bufferedReader()?.readText() ?: "")
        }
    }

    suspend fun deleteBlob(token: String, id: String) = withContext(Dispatchers.IO) {
        val c = connect(apiUrl("vault/blob/$id"), "DELETE", token)
        val code = c.responseCode
        // A 404 is accepted, so deleting a blob that is already gone succeeds.
        if (code != 204 && code != 404 && code !in 200..299) {
            throw ApiError.Http(code, c.errorStream?.bufferedReader()?.readText() ?: "")
        }
    }

    companion object {
        fun b64(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
