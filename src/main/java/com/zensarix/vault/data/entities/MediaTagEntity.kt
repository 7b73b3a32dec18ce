/*
 * A composite primary key allows each media-tag pair only once; tagId is indexed.
 */
package com.zensarix.vault.data.entities

import androidx.room.Entity
import androidx.room.Index

/** 媒体-标签关联 */
@Entity(tableName = "media_tags",
    primaryKeys = ["mediaId", "tagId"],
    indices = [Index("tagId")])
data class MediaTagEntity(
    val mediaId: String,
    val tagId: String,
)
