/*
 * Turns picked content URIs into vault entries on the IO dispatcher. For each URI it creates a new
 * data key and streams the content through AES-GCM into the media file. For image types it also
 * writes a JPEG thumbnail encrypted with that key. It then deletes the source document if asked,
 * wraps the data key under the session KEK and inserts the media row as the last step. Failures
 * are counted per item and their files are removed, so one bad URI does not stop the batch.
 */
package com.zensarix.vault.vault

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import com.zensarix.vault.crypto.AesGcm
import com.zensarix.vault.data.FileRepository
import com.zensarix.vault.data.VaultDao
import com.zensarix.vault.data.entities.MediaEntity
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports picked photos and videos: each gets its own data key, wrapped under the session KEK;
 * the content and (for images) a JPEG thumbnail are stored encrypted with it.
 */
class ImportMedia(
    private val context: Context,
    private val fileRepo: FileRepository,
    private val dao: VaultDao,
    private val session: VaultSession,
) {
    data class ImportResult(val success: Int, val failed: Int)

    /** An item that fails is counted and cleaned up; the others go on. */
    suspend fun pickAndEncrypt(uris: List<Uri>, deleteOriginal: Boolean): ImportResult =
        withContext(Dispatchers.IO) {
            /**
             * The KEK is fetched once before the loop, so every item in the batch is wrapped under
             * the same key.
             */
            val kek = session.requireKek()
            var success = 0
            var failed = 0
            for (uri in uris) {
                // The id is made before the try so that the catch can delete any files already
                // written under it.
                val id = UUID.randomUUID().toString()
                try {
                    importOne(uri, id, kek, deleteOriginal)
                    success++
                } catch (e: Exception) {
                    // Only files need removing here, because importOne inserts the database row as
                    // its last step.
                    fileRepo.deleteMediaFiles(id)
                    failed++
                }
            }
            ImportResult(success, failed)
        }

    private suspend fun importOne(uri: Uri, id: String, kek: ByteArray, deleteOriginal: Boolean) {
        val resolver = context.contentResolver
        val dk = AesGcm.generateDataKey()
        // Unknown types fall back to octet-stream, which also means no thumbnail is made.
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        // The name comes from DISPLAY_NAME, then from the URI's last path segment, then from the
        // id.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: id

        val media = fileRepo.mediaFile(id)
        val input = resolver.openInputStream(uri) ?: throw IllegalStateException("无法读取: $uri")
        // The nested use calls close both streams even when encryption throws.
        input.use { inp -> media.outputStream().use { AesGcm.encryptStream(dk, inp, it) } }

        var thumbRef = ""
        if (mime.startsWith("image/")) {
            val thumb = thumbnailJpeg(uri)
            if (thumb != null) {
                // The two-argument encrypt prefixes its own fresh IV, so the thumbnail file is
                // readable with the same data key.
                fileRepo.thumbFile(id).writeBytes(AesGcm.encrypt(dk, thumb))
                // thumbRef stays empty for non-image types and when the thumbnail can't be
                // decoded.
                thumbRef = fileRepo.thumbFile(id).name
            }
        }

        // Deletion runs only when requested, and any exception counts as not deleted;
        // originalDeleted records the outcome.
        val deleted = deleteOriginal &&
            runCatching { DocumentsContract.deleteDocument(resolver, uri) }.getOrDefault(false)
        // The three-argument encrypt returns no IV, so the wrap IV is kept separately as dkWrapIv.
        val wrapIv = AesGcm.newIv()
        // addedAt and syncRev get the same timestamp.
        val now = System.currentTimeMillis()
        dao.insertMedia(
            MediaEntity(
                id = id,
                displayName = name,
                albumId = null,
                tags = "",
                favorite = false,
                encryptedSize = media.length(),
                dkWrapped = AesGcm.encrypt(kek, dk, wrapIv),
                dkWrapIv = wrapIv,
                thumbRef = thumbRef,
                mime = mime,
                addedAt = now,
                originalDeleted = deleted,
                syncRev = now,
            )
        )
    }

    /** Decodes the image scaled down to about [THUMB_PX] and compresses it as JPEG. */
    private fun thumbnailJpeg(uri: Uri): ByteArray? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads only the dimensions; if they can't be read, the loop below never
        // runs and sample stays 1.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles sample while halving again still leaves both sides at least 256. For a 4000×3000
        // image, sample goes 2, 4, 8; at 16 the width 250 falls below 256, so the decode is about
        // 500×375.
        while (bounds.outWidth / (sample * 2) >= THUMB_PX && bounds.outHeight / (sample * 2) >= THUMB_PX) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // The stream is opened again because the first decode consumed it. A failed decode returns
        // null, and the item is then stored without a thumbnail.
        val bmp = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        // Compresses at JPEG quality 80.
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
    }

    companion object {
        private const val THUMB_PX = 256
    }
}
