/*
 * Keeps the local vault database and files in step with a per-account cloud store reached through
 * VaultApi. recover, connect and syncNow run on Dispatchers.IO and return exceptions caught in
 * their try blocks as result objects, and connect ends by calling syncNow. Blobs are keyed by
 * media id, and each thumbnail by that id plus THUMB_SUFFIX; blobLocalFile and blobToMediaId map
 * those keys back to files and media ids. After each transfer the local file takes the server's
 * modification time, so the next size-and-time comparison sees both sides as equal. Tombstones
 * recorded by markLocalDeleted stay in AccountStore until a sync or recovery clears them.
 */
package com.zensarix.vault.cloud

import android.content.Context
import android.util.Base64
import com.zensarix.vault.crypto.AesGcm
import com.zensarix.vault.data.FileRepository
import com.zensarix.vault.data.VaultDao
import com.zensarix.vault.data.entities.AlbumEntity
import com.zensarix.vault.data.entities.MediaEntity
import com.zensarix.vault.data.entities.MediaTagEntity
import com.zensarix.vault.data.entities.TagEntity
import com.zensarix.vault.vault.AuthUnlock
import com.zensarix.vault.vault.CryptoConfig
import com.zensarix.vault.vault.VaultSession
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 云端同步引擎：账号登录/注册、换机恢复、与服务端清单双向合并及对象上传下载。
 *
 *  - 媒体/缩略图以本地文件原样上传，此处不做解密。
 *  - 清单用 KEK 做 AES-GCM 加密后上传，封包格式为 `[16 字节盐 | 4 字节版本 | 密文]`。
 *
 * 同步算法：
 *  1) 下载并解密远端清单（没有或解不开则视为空；解不开时不删远端对象）。
 *  2) 按 `media.id` 合并：取 syncRev 较大者；本机已删除且本地不存在的 id 不再从远端补回
 *     （[AccountStore.getDeletedIds]）；清单 `deleted` 里的 id 在本机也删除。
 *  3) 按大小与修改时间差异化传输媒体与缩略图；合并后已不存在的远端对象被删除（删除传播）。
 *  4) 由合并后的 DB 重建清单（连同全部已删 id）并上传。
 */
class SyncEngine(
    private val context: Context,
    private val account: AccountStore,
    private val api: VaultApi,
    private val dao: VaultDao,
    private val fileRepo: FileRepository,
    private val session: VaultSession,
    private val auth: AuthUnlock,
) {

    // ---------------- 凭据 helper ----------------

    fun hasSession(): Boolean = account.hasSession()
    /**
     * Returns whatever AccountStore has saved, or null when no login has been stored.
     */
    fun currentSession(): AccountStore.Session? = account.loadSession()

    /**
     * Outcome of recover: Ok carries the number of manifest media entries processed, Empty means
     * the server had no manifest, and Error carries a message for the caller to show.
     */
    sealed class RecoveryResult {
        data class Ok(val count: Int) : RecoveryResult()
        data object Empty : RecoveryResult()
        data class Error(val message: String?) : RecoveryResult()
    }

    // ---------------- 主流程：从云端恢复（换机）----------------

    /**
     * 在新设备上用"账号+密码"从云端恢复：登录拿 token→拉下清单→用清单盐与密码派生
     * KEK 解密清单→在本机用该盐建立口令→重建 DB 元数据→逐条下载媒体+缩略图。
     * 云端没有清单时，直接用该密码在本机新建口令。
     */
    suspend fun recover(username: String, password: String): RecoveryResult = withContext(Dispatchers.IO) {
        // Any exception thrown in this block, including login failure or a manifest shorter than
        // 16 bytes, ends up as RecoveryResult.Error.
        try {
            val authHash = auth.authHashFor(username, password)
            val s = api.login(username, authHash)
            account.saveSession(s.userId, s.token, username)

            // A null result means the account has no manifest yet, which decides between creating
            // a fresh local password and restoring.
            val raw = api.getManifest(s.token)
            if (raw == null) {
                // 云端为空：用该密码在本机建立主密码设置
                val km = auth.setupPassword(password)
                session.unlock(km)
                return@withContext RecoveryResult.Empty
            }
            // The first 16 bytes of the package are the salt the uploading device used, so
            // deriving with it reproduces that device's KEK when the password matches.
            val outerSalt = raw.copyOfRange(0, 16)
            val kek = CryptoConfig.deriveKek(password.toByteArray(Charsets.UTF_8), outerSalt)
            // Only the JSON half of the unpacked pair is kept, because the salt has already been
            // read above.
            val json = try { unpackManifest(kek, raw).second } catch (e: Exception) {
                return@withContext RecoveryResult.Error("口令正确但清单解密失败，可能曾更换过主密码")
            }

            // 用清单外层盐在本机建立口令设置，使本地 KEK 与云端一致。
            auth.setupLocalWithSalt(password, outerSalt)
            // Metadata is written before any blob is fetched, so media rows exist even when a
            // later download fails.
            rebuildFromManifest(json)

            var n = 0
            // The server's blob times, given to the downloads so the first sync moves nothing.
            val remoteTimes = api.listBlobs(s.token).associate { it.id to it.updatedAt }
            // n counts manifest media entries whether or not their downloads succeed, because
            // downloadBlob's result is ignored here.
            for (m in mediaFromManifest(json)) {
                downloadBlob(s.token, m.id, remoteTimes[m.id])
                val thumbId = m.id + THUMB_SUFFIX
                // A thumbnail is fetched only when the entry has a non-empty thumbRef.
                if (m.thumbRef.isNotEmpty()) downloadBlob(s.token, thumbId, remoteTimes[thumbId])
                n++
            }
            // The vault is unlocked only after the rebuild and downloads finish, using the same
            // KEK that decrypted the manifest.
            session.unlock(kek)
            // A freshly restored device has no deletions of its own to push, so any stored
            // tombstones are dropped.
            account.clearDeletedIds()
            RecoveryResult.Ok(n)
        } catch (e: Exception) {
            RecoveryResult.Error(e.message ?: e.javaClass.simpleName)
        }
    }

    // ---------------- 主流程：连接云账户 ----------------

    /**
     * 登录或注册云账户，保存凭据后立即同步。
     *
     * 已设主密码时，云账户口令必须与当前主密码一致；口令错误或已锁定时直接报错。
     * 尚未设主密码时不做校验，直接登录/注册。
     */
    suspend fun connect(username: String, password: String, register: Boolean): SyncSummary =
        withContext(Dispatchers.IO) {
            try {
                // The password is checked against the local master password first; both Ok and
                // NoPassword let the login go ahead.
                when (auth.unlockWithPassword(password)) {
                    is AuthUnlock.UnlockResult.Ok -> Unit
                    is AuthUnlock.UnlockResult.WrongPassword ->
                        return@withContext SyncSummary(error = "云账户口令必须与当前主密码一致")
                    is AuthUnlock.UnlockResult.Locked ->
                        return@withContext SyncSummary(error = "已锁定，请稍后再试")
                    is AuthUnlock.UnlockResult.NoPassword -> Unit
                }

                // 登录/注册云端账号。
                val authHash = auth.authHashFor(username, password)
                // register selects account creation, otherwise an existing account is logged into;
                // either way the returned session is saved before syncing.
                val s = if (register) api.register(username, authHash) else api.login(username, authHash)
                account.saveSession(s.userId, s.token, username)

                // The sync result becomes connect's result, so a successful login can still return
                // a skipped or error summary.
                syncNow()
            } catch (e: Exception) {
                SyncSummary(error = e.message ?: e.javaClass.simpleName)
            }
        }

    // ---------------- 主流程：同步 ----------------

    data class SyncSummary(
        val uploaded: Int = 0,
        val downloaded: Int = 0,
        val deleted: Int = 0,
        val message: String = "",
        val error: String? = null,
        val skipped: Boolean = false,
    )

    /** 双向同步；media blob 按大小与修改时间差异化传输，删除显式传播。 */
    suspend fun syncNow(): SyncSummary = withContext(Dispatchers.IO) {
        /**
         * Without saved credentials nothing is contacted and the summary is marked skipped rather
         * than failed.
         */
        val s = account.loadSession()
            ?: return@withContext SyncSummary(skipped = true, message = "未登录云服务，仅本地保存")
        /**
         * A locked vault has no KEK, so sync is skipped instead of failing.
         */
        if (!session.isUnlocked) return@withContext SyncSummary(skipped = true, message = "保险箱未解锁")

        /**
         * The in-memory KEK both decrypts the remote manifest and encrypts the new one.
         */
        val kek = session.requireKek()
        /**
         * This salt is written into the new manifest header so that other devices can derive the
         * same KEK from the password.
         */
        val localSalt = auth.currentKekSalt()
            ?: return@withContext SyncSummary(error = "缺少本地 KEK 盐，无法加密清单")

        try {
            // 1) 下载并解密远端 manifest
            val cloudRaw = api.getManifest(s.token)
            // A manifest that is missing or fails to decrypt becomes null. Remote media is then
            // empty, so the merge keeps local entries only; 4c deletes nothing for one that failed.
            val cloudJson: JSONObject? = cloudRaw?.let {
                // Only the JSON is used; the embedded salt is not checked against the local one.
                try { unpackManifest(kek, it).second } catch (e: Exception) { null }
            }

            // 2) 取远端 blob 列表 + 本地元数据
            val remoteBlobs = api.listBlobs(s.token)
            // Local rows are read before applyMerged, so localById.keys is the set of ids that may
            // need local deletion.
            val localMedia = dao.getAllMedia()
            val localById = localMedia.associateBy { it.id }
            val remoteById = mediaFromManifest(cloudJson).associateBy { it.id }
            // Ids deleted on this device since the last sync; mergeMedia uses them to block
            // re-download of entries that exist only remotely.
            val tombstones = account.getDeletedIds()
            // 清单记下的已删 id（含别的设备删的），本机有也要删
            val cloudDeleted = cloudJson?.optJSONArray("deleted")
                ?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()

            // 3) 合并（syncRev 较大者胜；本机墓碑相对远端视为删除，清单墓碑相对本机视为删除）
            val merged = mergeMedia(localById, remoteById, tombstones) - cloudDeleted
            // 把合并结果写回本地 DB。
            applyMerged(merged, localById.keys)

            // 4) blob 差异化传输（按合并后的目标集）
            val targetBlobIds = localBlobList(merged)
            val remoteMap = remoteBlobs.associateBy { it.id }
            // Each counter grows only when its transfer or delete call reports success.
            var uploaded = 0; var downloaded = 0; var deleted = 0

            // 4a) 远端有、本地没有/不同 → 下载
            for ((id, meta) in remoteMap) {
                // 合并后已不存在的条目不下载，由 4c 删远端
                if (blobToMediaId(id) !in merged.keys) continue
                // targetBlobIds was taken from the files before any download in this loop, so it
                // reflects the pre-sync state.
                val local = targetBlobIds[id]
                // Example: a local file of 100 bytes at time 1000 against a remote blob of 100
                // bytes at 1000 moves nothing; a remote time of 1200 or a size of 120 triggers a
                // download.
                val needs = local == null || local.size != meta.size || meta.updatedAt > local.updatedAt
                if (needs) if (downloadBlob(s.token, id, meta.updatedAt)) downloaded++
            }
            // 4b) 本地有、远端没有/不同 → 上传
            for ((id, meta) in targetBlobIds) {
                val remote = remoteMap[id]
                // The mirror of the download test: a blob missing on the server, of a different
                // size, or newer locally is uploaded.
                val needs = remote == null || remote.size != meta.size || meta.updatedAt > remote.updatedAt
                if (needs) if (uploadBlob(s.token, id)) uploaded++
            }
            // 4c) 远端有、本地（合并后）无 → 删远端（删除传播）
            for (id in remoteMap.keys) {
                // 缩略图按所属媒体 id 判断是否删除
                val mediaId = blobToMediaId(id)
                // Trace: with no manifest, cloudRaw is null and orphans are deleted; with a
                // readable manifest, cloudJson is set and they are deleted; with an unreadable one
                // both tests fail and nothing is deleted.
                if (mediaId !in merged.keys && (cloudRaw == null || cloudJson != null)) {
                    // A failed delete is skipped without stopping the sync and is not counted.
                    try { api.deleteBlob(s.token, id); deleted++ } catch (e: Exception) { /* 忽略 */ }
                }
            }

            // 5) 重建 manifest 上传（用合并后的 DB 内容）
            val manifestBytes = buildManifestBytes(kek, localSalt, tombstones + cloudDeleted)
            // The deleted list written is the union of this device's tombstones and the list read
            // from the cloud, so ids deleted elsewhere are carried forward into every later
            // manifest.
            api.putManifest(s.token, manifestBytes)

            // 6) 本机删除传播完成，清墓碑
            account.clearDeletedIds()
            // The same text is stored as lastSync and returned as the summary message.
            val summary = "同步完成（上传 $uploaded · 下载 $downloaded · 删除 $deleted）"
            account.lastSync = summary
            SyncSummary(uploaded, downloaded, deleted, summary)
        } catch (e: Exception) {
            SyncSummary(error = e.message ?: e.javaClass.simpleName)
        }
    }

    /** 记录本机删除的 id，下次同步时传播到远端。 */
    fun markLocalDeleted(ids: Collection<String>) {
        // Ids accumulate in AccountStore until the next sync or recovery clears them.
        account.addDeletedIds(ids)
    }

    // ---------------- 内部 ----------------

    /** 把合并结果写回本地 DB：远端独有的用它；本地较新的保持。 */
    private suspend fun applyMerged(merged: Map<String, MediaEntity>, localIds: Set<String>) {
        // 本地有、合并后已不存在 → 本地也删除
        for (id in localIds) if (id !in merged.keys) {
            // Both the database row and the stored files are removed for ids that the merge
            // dropped.
            dao.getMedia(id)?.let { dao.deleteMedia(it) }
            fileRepo.deleteMediaFiles(id)
        }
        // 把合并后的条目写入本地
        for (m in merged.values) dao.insertMedia(m)
    }

    /**
     * Builds the merged view keyed by id, visiting local ids first and then remote-only ones, with
     * LinkedHashMap keeping that order.
     */
    private fun mergeMedia(
        local: Map<String, MediaEntity>,
        remote: Map<String, MediaEntity>,
        deleted: Set<String>,
    ): Map<String, MediaEntity> {
        val out = LinkedHashMap<String, MediaEntity>()
        // The union of two key sets holds each id once, so an id present on both sides is decided
        // once.
        for (id in (local.keys + remote.keys)) {
            // 本机已删除且本地不存在 → 不从远端补回，跳过
            if (id in deleted && local[id] == null) continue
            // At least one of l and r is non-null because the id came from one of the two key
            // sets, which keeps r!! below from failing.
            val l = local[id]; val r = remote[id]
            val chosen = when {
                l == null -> r!!
                r == null -> l
                // Ties go to the local copy: syncRev 5 against 5 keeps local, while 3 against 7
                // takes remote.
                l.syncRev >= r.syncRev -> l
                else -> r
            }
            out[id] = chosen
        }
        return out
    }

    /**
     * Size and modification time of a local file, compared field by field with the server's blob
     * listing.
     */
    private data class LocalBlob(val size: Long, val updatedAt: Long)

    /** 当前本地待同步文件清单（媒体 + 缩略图）。 */
    private fun localBlobList(media: Map<String, MediaEntity>): Map<String, LocalBlob> {
        /**
         * Only files that exist are listed, so a missing media file shows up later as absent
         * locally.
         */
        val out = LinkedHashMap<String, LocalBlob>()
        for (id in media.keys) {
            val f = fileRepo.mediaFile(id)
            if (f.exists()) out[id] = LocalBlob(f.length(), f.lastModified())
            val t = fileRepo.thumbFile(id)
            // Thumbnails get the media id plus THUMB_SUFFIX as their blob key, for example abc
            // becomes abc.thum.
            if (t.exists()) out["$id$THUMB_SUFFIX"] = LocalBlob(t.length(), t.lastModified())
        }
        return out
    }

    /**
     * Inverse of the key scheme in localBlobList: a key with the suffix maps to the thumbnail
     * file, any other to the media file.
     */
    private fun blobLocalFile(id: String): File =
        if (id.endsWith(THUMB_SUFFIX)) fileRepo.thumbFile(id.removeSuffix(THUMB_SUFFIX))
        else fileRepo.mediaFile(id)

    /**
     * Strips the thumbnail suffix so that a thumbnail and its media are kept or deleted together,
     * for example abc.thum maps to abc.
     */
    private fun blobToMediaId(blobId: String): String =
        if (blobId.endsWith(THUMB_SUFFIX)) blobId.removeSuffix(THUMB_SUFFIX) else blobId

    /**
     * The local copy takes the server's time for the blob (when known), so the next sync compares
     * both sides equal and moves nothing.
     */
    private suspend fun downloadBlob(token: String, id: String, updatedAt: Long?): Boolean {
        // Writes straight into the file the blob id maps to.
        val target = blobLocalFile(id)
        return try {
            api.getBlob(token, id, target)
            // With a null time the file keeps whatever modification time the download left on it.
            updatedAt?.let { target.setLastModified(it) }
            true
        } catch (e: Exception) { false }
    }

    private suspend fun uploadBlob(token: String, id: String): Boolean {
        // A file that has disappeared since the listing reports false and is not counted as
        // uploaded.
        val src = blobLocalFile(id)
        if (!src.exists()) return false
        // The local copy takes the server's time for the blob, as a download does.
        return try {
            // The server's updatedAt from postBlob becomes the local file time, so the next
            // size-and-time comparison treats both copies as equal.
            src.setLastModified(api.postBlob(token, id, src).updatedAt)
            true
        } catch (e: Exception) { false }
    }

    /** 用当前本地 DB 元数据构造 manifest 并加密封包。 */
    private fun buildManifestBytes(kek: ByteArray, outerSalt: ByteArray, deleted: Set<String>): ByteArray {
        // A DAO read that throws becomes an empty list, so that section of the manifest is written
        // empty rather than failing the sync.
        val media = runBlockingOrNull { dao.getAllMedia() } ?: emptyList()
        val albums = runBlockingOrNull { dao.getAllAlbums() } ?: emptyList()
        val tags = runBlockingOrNull { dao.getAllTags() } ?: emptyList()
        val mediaTags = runBlockingOrNull { dao.getAllMediaTags() } ?: emptyList()

        val root = JSONObject().apply {
            put("v", MANIFEST_VERSION)
            put("media", JSONArray(media.map { mediaToJson(it) }))
            put("albums", JSONArray(albums.map { albumToJson(it) }))
            put("tags", JSONArray(tags.map { tagToJson(it) }))
            put("mediaTags", JSONArray(mediaTags.map { mediaTagToJson(it) }))
            put("deleted", JSONArray(deleted))
        }
        // The whole JSON tree is serialised as UTF-8 before encryption; unpackManifest decodes
        // with the same charset.
        val plain = root.toString().toByteArray(Charsets.UTF_8)
        val enc = AesGcm.encrypt(kek, plain)
        // Layout: bytes 0 to 15 salt, 16 to 19 version, then the ciphertext from byte 20.
        return ByteArray(16 + 4 + enc.size).also {
            outerSalt.copyInto(it, 0, 0, 16)
            // The version is stored big-endian, so version 1 becomes the bytes 0, 0, 0, 1.
            it[16] = (MANIFEST_VERSION ushr 24).toByte()
            it[17] = (MANIFEST_VERSION ushr 16).toByte()
            it[18] = (MANIFEST_VERSION ushr 8).toByte()
            it[19] = MANIFEST_VERSION.toByte()
            enc.copyInto(it, 20)
        }
    }

    /** 拆包：返回（外层盐, 解密后的 JSON）。版本不兼容抛错。 */
    private fun unpackManifest(kek: ByteArray, bytes: ByteArray): Pair<ByteArray, JSONObject> {
        // Twenty bytes is the bare header; anything shorter is rejected before any slicing.
        require(bytes.size >= 16 + 4) { "清单格式错误" }
        val outerSalt = bytes.copyOfRange(0, 16)
        // Masking each byte with 0xff stops sign extension, so reading the big-endian bytes back
        // yields the original unsigned version.
        val version = ((bytes[16].toInt() and 0xff) shl 24) or
            ((bytes[17].toInt() and 0xff) shl 16) or
            ((bytes[18].toInt() and 0xff) shl 8) or
            (bytes[19].toInt() and 0xff)
        // Any version other than MANIFEST_VERSION fails here, before decryption is attempted.
        require(version == MANIFEST_VERSION) { "清单版本不兼容: $version" }
        val ct = bytes.copyOfRange(20, bytes.size)
        // A decryption failure with this KEK propagates; recover and syncNow each catch it and
        // treat it differently.
        val plain = AesGcm.decrypt(kek, ct)
        return outerSalt to JSONObject(String(plain, Charsets.UTF_8))
    }

    /**
     * Writes media, then albums, then tags, and the media-tag links last, so links are inserted
     * after both their media and tags.
     */
    private suspend fun rebuildFromManifest(root: JSONObject) {
        for (m in mediaFromManifest(root)) dao.insertMedia(m)
        root.optJSONArray("albums")?.let { arr ->
            for (i in 0 until arr.length()) dao.insertAlbum(albumFromJson(arr.getJSONObject(i)))
        }
        root.optJSONArray("tags")?.let { arr ->
            for (i in 0 until arr.length()) dao.insertTag(tagFromJson(arr.getJSONObject(i)))
        }
        root.optJSONArray("mediaTags")?.let { arr ->
            for (i in 0 until arr.length()) dao.linkMediaTag(mediaTagFromJson(arr.getJSONObject(i)))
        }
    }

    /**
     * A null root or one without a media array yields an empty list, which syncNow relies on when
     * the manifest is absent or unreadable.
     */
    private fun mediaFromManifest(root: JSONObject?): List<MediaEntity> {
        val arr = root?.optJSONArray("media") ?: return emptyList()
        val out = mutableListOf<MediaEntity>()
        for (i in 0 until arr.length()) out += mediaFromJson(arr.getJSONObject(i))
        return out
    }

    // ---------------- JSON 转换（DkWrapped/IV base64）----------------

    private fun mediaToJson(m: MediaEntity) = JSONObject().apply {
        // The keys written here must match those read by mediaFromJson; a null albumId leaves no
        // key, which mediaFromJson reads back as null.
        put("id", m.id)
        put("displayName", m.displayName)
        put("albumId", m.albumId)
        put("tags", m.tags)
        put("favorite", m.favorite)
        put("encryptedSize", m.encryptedSize)
        put("dkWrapped", b64(m.dkWrapped))
        put("dkWrapIv", b64(m.dkWrapIv))
        put("thumbRef", m.thumbRef)
        put("mime", m.mime)
        put("addedAt", m.addedAt)
        put("originalDeleted", m.originalDeleted)
        put("syncRev", m.syncRev)
    }

    /**
     * id, dkWrapped and dkWrapIv are required and throw when missing; every other field falls back
     * to a default such as an empty string, false or 0.
     */
    private fun mediaFromJson(o: JSONObject) = MediaEntity(
        id = o.getString("id"),
        displayName = o.optString("displayName", ""),
        albumId = if (o.isNull("albumId")) null else o.optString("albumId"),
        tags = o.optString("tags", ""),
        favorite = o.optBoolean("favorite", false),
        encryptedSize = o.optLong("encryptedSize", 0),
        dkWrapped = deb64(o.getString("dkWrapped")),
        dkWrapIv = deb64(o.getString("dkWrapIv")),
        thumbRef = o.optString("thumbRef", ""),
        mime = o.optString("mime", ""),
        addedAt = o.optLong("addedAt", 0),
        originalDeleted = o.optBoolean("originalDeleted", false),
        syncRev = o.optLong("syncRev", 0),
    )

    /**
     * Stores the fields that albumFromJson reads back by the same names.
     */
    private fun albumToJson(a: AlbumEntity) = JSONObject().apply {
        put("id", a.id); put("name", a.name); put("coverMediaId", a.coverMediaId)
        put("kind", a.kind); put("count", a.count)
    }
    /**
     * Arguments are positional, so their order must follow the AlbumEntity constructor; kind
     * defaults to user and count to 0.
     */
    private fun albumFromJson(o: JSONObject) = AlbumEntity(
        o.getString("id"), o.optString("name", ""),
        if (o.isNull("coverMediaId")) null else o.optString("coverMediaId"),
        o.optString("kind", "user"), o.optInt("count", 0),
    )

    private fun tagToJson(t: TagEntity) = JSONObject().apply {
        put("id", t.id); put("name", t.name)
    }
    /**
     * Only id is required; a missing name becomes an empty string.
     */
    private fun tagFromJson(o: JSONObject) = TagEntity(o.getString("id"), o.optString("name", ""))

    private fun mediaTagToJson(mt: MediaTagEntity) = JSONObject().apply {
        put("mediaId", mt.mediaId); put("tagId", mt.tagId)
    }
    /**
     * Both ids are required, so a link missing either one makes rebuildFromManifest throw.
     */
    private fun mediaTagFromJson(o: JSONObject) = MediaTagEntity(
        o.getString("mediaId"), o.getString("tagId"),
    )

    companion object {
        // Suffix marking a thumbnail's blob key; the key functions above all depend on it.
        const val THUMB_SUFFIX = ".thum"
        // Written into bytes 16 to 19 of every manifest and required exactly on reading.
        const val MANIFEST_VERSION = 1

        // NO_WRAP keeps the encoded key material on a single line, and deb64 decodes with the same
        // flag.
        private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
        private fun deb64(s: String) = Base64.decode(s, Base64.NO_WRAP)

        /** 阻塞地取一次列表数据，失败时返回 null。 */
        private inline fun <T> runBlockingOrNull(crossinline block: suspend () -> List<T>): List<T>? =
            runBlocking { try { block() } catch (e: Exception) { null } }
    }
}
