/*
 * Provides one Room database per process for the media, album, tag and link entities, built lazily
 * from the application context. Version 2 adds sync_rev through an explicit migration. Any other
 * upgrade path recreates the tables and loses their data.
 */
package com.zensarix.vault.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.zensarix.vault.data.entities.AlbumEntity
import com.zensarix.vault.data.entities.MediaEntity
import com.zensarix.vault.data.entities.MediaTagEntity
import com.zensarix.vault.data.entities.TagEntity

@Database(
    entities = [MediaEntity::class, AlbumEntity::class, TagEntity::class, MediaTagEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class VaultDatabase : RoomDatabase() {
    abstract fun dao(): VaultDao

    companion object {
        @Volatile private var INSTANCE: VaultDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // NOT NULL DEFAULT 0 fills existing rows and matches the default and column name
                // of MediaEntity.syncRev.
                db.execSQL("ALTER TABLE media ADD COLUMN sync_rev INTEGER NOT NULL DEFAULT 0")
            }
        }

        fun get(context: Context): VaultDatabase {
            // The volatile read skips the lock once the database is built. The second check inside
            // the lock stops two threads from building two instances.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext, VaultDatabase::class.java, "vault_meta.db"
                )
                .addMigrations(MIGRATION_1_2)
                .fallbackToDestructiveMigration()
                .build()
                .also { INSTANCE = it }
            }
        }
    }
}
