package com.zensarix.vault.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 标签 */
@Entity(tableName = "tags")
data class TagEntity(
    @PrimaryKey val id: String,
    val name: String,
)
