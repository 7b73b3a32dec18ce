/*
 * Reads and decrypts vault media for browsing. The list flows pass straight through to the DAO.
 * Thumbnail and full-item reads first unwrap each item's data key with the session KEK, then
 * decrypt the stored file with that key. Images come back as in-memory Bitmaps, while other types
 * are streamed to a file in the export temp directory, which clearTempDecrypted empties.
 */
package com.zensarix.vault.vault

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zensarix.vault.crypto.AesGcm
import com.zensarix.vault.data.FileRepository
import com.zensarix.vault.data.VaultDao
import com.zensarix.vault.data.entities.MediaEntity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class BrowseVault(
    private val context: Context,
    private val fileRepo: FileRepository,
    private val dao: VaultDao,
    private val session: VaultSession,
) {

    fun allMediaFlow() = dao.observeAllMedia()
    fun byAlbumFlow(albumId: String) = dao.observeByAlbum(albumId)
    fun favoritesFlow() = dao.observeFavorites()

    suspend fun getMedia(id: String): MediaEntity? = dao.getMedia(id)

    /** Decrypt thumbnail to a Bitmap (stays in memory). */
    suspend fun getThumbnail(mediaId: String): Bitmap? = withContext(Dispatchers.IO) {
        val media = dao.getMedia(mediaId) ?: return@withContext null
        val kek = session.requireKek()
        // The KEK only unwraps the per-item data key; that data key is what decrypts the thumbnail
        // ciphertext.
        val dk = AesGcm.decrypt(kek, media.dkWrapped, media.dkWrapIv)
        val thumbFile = fileRepo.thumbFile(mediaId)
        // A missing thumbnail file yields null, the same result as an unknown media id.
        if (!thumbFile.exists()) return@withContext null
        val ctThumb = thumbFile.readBytes()
        val jpeg = AesGcm.decrypt(dk, ctThumb)
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    }

    /** Result of decrypting a media entry. */
    sealed interface Decrypted {
        data class Image(val bitmap: Bitmap) : Decrypted
        data class FileRef(val file: File, val mime: String) : Decrypted
    }

    /** Decrypt a media entry. For images: returns a Bitmap (memory-only).
     *  For other types: decrypts to a temp file in the export temp dir. */
    suspend fun openDecrypted(mediaId: String): Decrypted? = withContext(Dispatchers.IO) {
        val media = dao.getMedia(mediaId) ?: return@withContext null
        val kek = session.requireKek()
        val dk = AesGcm.decrypt(kek, media.dkWrapped, media.dkWrapIv)
        if (media.mime.startsWith("image/")) {
            val ct = fileRepo.mediaFile(mediaId).readBytes()
            val plain = AesGcm.decrypt(dk, ct)
            val opts = BitmapFactory.Options().apply {
                // Decodes at half width and height, so a 4000x3000 image becomes a 2000x1500
                // Bitmap with a quarter of the pixels.
                inSampleSize = 2
            }
            // If the decrypted bytes can't be decoded as an image, the result is null rather than
            // a FileRef.
            val bmp = BitmapFactory.decodeByteArray(plain, 0, plain.size, opts)
                ?: return@withContext null
            Decrypted.Image(bmp)
        } else {
            // The name comes from the media id, so reopening the same item overwrites its earlier
            // temp file.
            val out = File(fileRepo.exportTempDir(), "$mediaId.bin")
            // Streams ciphertext to plaintext rather than reading the whole file into memory as
            // the image branch does.
            FileInputStream(fileRepo.mediaFile(mediaId)).use { `in` ->
                FileOutputStream(out).use { o ->
                    AesGcm.decryptStream(dk, `in`, o)
                }
            }
            Decrypted.FileRef(out, media.mime)
        }
    }

    /** Wipe temp decrypted files. */
    fun clearTempDecrypted() {
        // listFiles returns null when the directory is missing, and the safe call then deletes
        // nothing.
        fileRepo.exportTempDir().listFiles()?.forEach { it.delete() }
    }
}
