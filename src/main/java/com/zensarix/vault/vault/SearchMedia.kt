package com.zensarix.vault.vault

import com.zensarix.vault.data.VaultDao
import com.zensarix.vault.data.entities.MediaEntity

/** Search by part of a display name or of the tags; a blank query finds nothing. */
class SearchMedia(private val dao: VaultDao) {
    suspend fun search(query: String): List<MediaEntity> =
        if (query.isBlank()) emptyList() else dao.search(query.trim())
}
