/*
 * Decrypts stored media out to documents chosen through the Storage Access Framework. For each
 * item the record comes from the DAO, its wrapped data key is unwrapped with the session key, and
 * the encrypted file from the repository is streamed through AesGcm into a content-resolver output
 * stream. Both methods run on the IO dispatcher.
 */
package com.zensarix.vault.vault

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.zensarix.vault.crypto.AesGcm
import com.zensarix.vault.data.FileRepository
import com.zensarix.vault.data.VaultDao
import java.io.FileInputStream
import java.util.LinkedHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exports decrypted media through the Storage Access Framework.
 */
class ExportMedia(
    private val context: Context,
    private val fileRepo: FileRepository,
    private val dao: VaultDao,
    private val session: VaultSession,
) {
    /** Decrypts a single media item into the given destination document URI. */
    suspend fun decryptTo(destUri: Uri, mediaId: String): Boolean = withContext(Dispatchers.IO) {
        // An unknown id returns false before any key or file is touched.
        val entity = dao.getMedia(mediaId) ?: return@withContext false
        // The per-item data key is stored wrapped and must be unwrapped with the session key
        // before the file can be read.
        val dk = AesGcm.decrypt(session.requireKek(), entity.dkWrapped, entity.dkWrapIv)
        FileInputStream(fileRepo.mediaFile(mediaId)).use { fis ->
            val out = context.contentResolver.openOutputStream(destUri) ?: return@withContext false
            out.use { AesGcm.decryptStream(dk, fis, it) }
        }
        true
    }

    /** Creates a new document in the tree for each id and decrypts into it; returns the count written. */
    suspend fun batchExport(ids: List<String>, destDirUri: Uri): Int = withContext(Dispatchers.IO) {
        var n = 0
        // Keys are cached by media id, so a key is reused only when an id repeats; ["a","b","a"]
        // unwraps two keys.
        val dkCache = LinkedHashMap<String, ByteArray>()
        for (id in ids) {
            // Ids with no record are skipped and not counted.
            val e = dao.getMedia(id) ?: continue
            val key = dkCache[id] ?: AesGcm.decrypt(session.requireKek(), e.dkWrapped, e.dkWrapIv).also { dkCache[id] = it }
            // The parent is the tree's root document, so each new file is created directly in the
            // chosen directory.
            val parentUri = DocumentsContract.buildDocumentUriUsingTree(
                destDirUri,
                DocumentsContract.getTreeDocumentId(destDirUri)
            )
            val newUri = try {
                DocumentsContract.createDocument(
                    context.contentResolver,
                    parentUri,
                    e.mime,
                    e.displayName
                )
            } catch (ex: Exception) {
                // Any exception from document creation, or a null result, skips this id uncounted.
                null
            } ?: continue
            FileInputStream(fileRepo.mediaFile(id)).use { fis ->
                context.contentResolver.openOutputStream(newUri)?.use { os ->
                    AesGcm.decryptStream(key, fis, os)
                }
            }
            n++
        }
        n
    }
}
