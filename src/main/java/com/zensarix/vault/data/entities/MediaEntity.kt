/*
 * A Room row for one media item. It holds display data, an album reference, a flat tags string,
 * the size of the encrypted file, the wrapped key with its IV, and a sync counter. ByteArray
 * compares by reference, so equals and hashCode are written out to compare the key bytes by
 * content.
 */
package com.zensarix.vault.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** 媒体条目 (加密元数据 + 多媒体文件引用) */
@Entity(tableName = "media",
    indices = [Index("albumId"), Index("addedAt")])
/**
 * The indices on albumId and addedAt serve the DAO's album filter and its newest-first ordering.
 */
data class MediaEntity(
    @PrimaryKey val id: String,
    val displayName: String,
    val albumId: String?,
    val tags: String,
    val favorite: Boolean,
    /** 密文文件大小(字节) */
    val encryptedSize: Long,
    /** 包裹后的 DK */
    val dkWrapped: ByteArray,
    /** 包裹 IV */
    val dkWrapIv: ByteArray,
    /** 缩略图引用 */
    val thumbRef: String,
    val mime: String,
    val addedAt: Long,
    val originalDeleted: Boolean,
    /** 同步游标 */
    @ColumnInfo(name = "sync_rev") val syncRev: Long = 0,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The classes must match exactly, so an object of another class is never equal.
        if (javaClass != other?.javaClass) return false
        other as MediaEntity
        // Every constructor field is compared, including syncRev, and the byte arrays use
        // contentEquals.
        return id == other.id && displayName == other.displayName && albumId == other.albumId &&
            tags == other.tags && favorite == other.favorite && encryptedSize == other.encryptedSize &&
            dkWrapped.contentEquals(other.dkWrapped) && dkWrapIv.contentEquals(other.dkWrapIv) &&
            thumbRef == other.thumbRef && mime == other.mime && addedAt == other.addedAt &&
            originalDeleted == other.originalDeleted && syncRev == other.syncRev
    }

    override fun hashCode(): Int {
        // It uses the same fields as equals, combined with the factor 31, so equal entities always
        // hash equally.
        var result = id.hashCode()
        result = 31 * result + displayName.hashCode()
        result = 31 * result + (albumId?.hashCode() ?: 0)
        result = 31 * result + tags.hashCode()
        result = 31 * result + favorite.hashCode()
        result = 31 * result + encryptedSize.hashCode()
        result = 31 * result + dkWrapped.contentHashCode()
        result = 31 * result + dkWrapIv.contentHashCode()
        result = 31 * result + thumbRef.hashCode()
        result = 31 * result + mime.hashCode()
        result = 31 * result + addedAt.hashCode()
        result = 31 * result + originalDeleted.hashCode()
        result = 31 * result + syncRev.hashCode()
        return result
    }
}
