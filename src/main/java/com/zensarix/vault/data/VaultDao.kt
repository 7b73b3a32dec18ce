/*
 * Room access to media, albums, tags and media-tag links. Flow queries emit again when their
 * tables change; suspend queries run once. insertMediaWithTags writes a media row, its tags and
 * their links together, while search reads only the media table.
 */
package com.zensarix.vault.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.zensarix.vault.data.entities.AlbumEntity
import com.zensarix.vault.data.entities.MediaEntity
import com.zensarix.vault.data.entities.MediaTagEntity
import com.zensarix.vault.data.entities.TagEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface VaultDao {

    // ---- Media ----
    @Query("SELECT * FROM media ORDER BY addedAt DESC")
    fun observeAllMedia(): Flow<List<MediaEntity>>

    /**
     * The albumId index serves this query, and rows with a null albumId never match.
     */
    @Query("SELECT * FROM media WHERE albumId = :albumId ORDER BY addedAt DESC")
    fun observeByAlbum(albumId: String): Flow<List<MediaEntity>>

    @Query("SELECT * FROM media WHERE favorite = 1 ORDER BY addedAt DESC")
    fun observeFavorites(): Flow<List<MediaEntity>>

    @Query("SELECT * FROM media ORDER BY addedAt DESC")
    suspend fun getAllMedia(): List<MediaEntity>

    @Query("SELECT * FROM media WHERE id = :id")
    suspend fun getMedia(id: String): MediaEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMedia(m: MediaEntity)

    @Update suspend fun updateMedia(m: MediaEntity)
    @Update suspend fun updateMedia(ms: List<MediaEntity>)
    @Delete suspend fun deleteMedia(m: MediaEntity)

    @Query("SELECT COUNT(*) FROM media")
    suspend fun countMedia(): Int

    /** 插入媒体 + 原子写入结构化标签 */
    @Transaction
    suspend fun insertMediaWithTags(media: MediaEntity, tagNames: List<String>) {
        // With REPLACE, a row that has the same id is overwritten instead of failing.
        insertMedia(media)
        for (name in tagNames) {
            // Blank names are skipped, so no tag gets an empty name.
            if (name.isBlank()) continue
            // The id comes from the trimmed, lowercased text. For example, "  Cats " gives
            // tag_cats with the name "Cats", and a later "cats" reuses that id.
            val tagId = "tag_${name.trim().lowercase()}"
            // IGNORE keeps the first stored name for an id, and repeated media-tag pairs are
            // skipped the same way.
            insertTag(TagEntity(tagId, name.trim()))
            linkMediaTag(MediaTagEntity(media.id, tagId))
        }
    }

    // ---- Tags ----
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTag(t: TagEntity)

    @Query("SELECT * FROM tags ORDER BY name ASC")
    suspend fun getAllTags(): List<TagEntity>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun linkMediaTag(link: MediaTagEntity)

    @Query("SELECT * FROM media_tags")
    suspend fun getAllMediaTags(): List<MediaTagEntity>

    // ---- Albums ----
    @Query("SELECT * FROM albums ORDER BY kind DESC, name ASC")
    fun observeAlbums(): Flow<List<AlbumEntity>>

    @Query("SELECT * FROM albums")
    suspend fun getAllAlbums(): List<AlbumEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAlbum(a: AlbumEntity)

    @Update suspend fun updateAlbum(a: AlbumEntity)

    /**
     * Only rows whose kind is 'USER' are deleted; any other row with this id stays.
     */
    @Query("DELETE FROM albums WHERE id = :id AND kind = 'USER'")
    suspend fun deleteUserAlbum(id: String)

    // ---- Search ----
    @Query("""
        SELECT * FROM media
        WHERE displayName LIKE '%' || :q || '%'
           OR tags LIKE '%' || :q || '%'
        ORDER BY addedAt DESC
    """)
    /**
     * This is a substring match on displayName or on the tags text column. An empty q matches
     * every row.
     */
    suspend fun search(q: String): List<MediaEntity>
}
