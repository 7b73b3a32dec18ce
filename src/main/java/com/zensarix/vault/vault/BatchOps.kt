/*
 * Applies deletes, album moves and favorite toggles to media items by id on the IO dispatcher. The
 * batch methods skip ids with no stored item and return how many they handled. Every update stamps
 * syncRev with the current time.
 */
package com.zensarix.vault.vault

import com.zensarix.vault.data.FileRepository
import com.zensarix.vault.data.VaultDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BatchOps(
    private val dao: VaultDao,
    private val fileRepo: FileRepository
) {

    suspend fun delete(ids: List<String>): Int = withContext(Dispatchers.IO) {
        var count = 0
        for (id in ids) {
            val item = dao.getMedia(id) ?: continue
            // Files are deleted before the row, so if deleting the files throws, the row stays and
            // the loop stops.
            fileRepo.deleteMediaFiles(id)
            dao.deleteMedia(item)
            count++
        }
        count
    }

    suspend fun moveToAlbum(ids: List<String>, albumId: String?): Int = withContext(Dispatchers.IO) {
        var count = 0
        for (id in ids) {
            val item = dao.getMedia(id) ?: continue
            dao.updateMedia(
                item.copy(
                    albumId = albumId,
                    syncRev = System.currentTimeMillis()
                )
            )
            count++
        }
        count
    }

    suspend fun toggleFavorite(id: String): Boolean = withContext(Dispatchers.IO) {
        // False is returned both for a missing item and for an item that was just unfavorited.
        val item = dao.getMedia(id) ?: return@withContext false
        val newFav = !item.favorite
        dao.updateMedia(item.copy(favorite = newFav, syncRev = System.currentTimeMillis()))
        newFav
    }
}
