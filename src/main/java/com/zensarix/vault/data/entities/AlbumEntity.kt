package com.zensarix.vault.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 专辑 */
@Entity(tableName = "albums")
data class AlbumEntity(
    @PrimaryKey val id: String,
    val name: String,
    val coverMediaId: String?,
    val kind: String,
    val count: Int,
)
