/*
 * Maps media ids to encrypted file paths in one vault directory and keeps a .nomedia marker there
 * so media scanners skip it. The directory is app-specific external storage, or internal files
 * when that is unavailable.
 */
package com.zensarix.vault.data

import android.content.Context
import java.io.File

/**
 * 外置私有目录存取: Android/data/pkg/files/vault/ (不可用时回退到内部 files/vault/)
 * - .nomedia 防媒体扫描入库
 */
class FileRepository(private val context: Context) {

    val vaultDir: File by lazy {
        context.getExternalFilesDir("vault") ?: File(context.filesDir, "vault")
    }

    init { ensureVaultDir() }

    fun ensureVaultDir() {
        if (!vaultDir.exists()) vaultDir.mkdirs()
        val nomedia = File(vaultDir, NOMEDIA)
        if (!nomedia.exists()) {
            // If the marker can't be created, the failure is ignored and the vault still works.
            try { nomedia.createNewFile() } catch (_: Exception) {}
        }
    }

    fun mediaFile(id: String) = File(vaultDir, "$id.enc")
    /**
     * The thumbnail name uses the same id, so deleteMediaFiles removes both files from one id.
     */
    fun thumbFile(id: String) = File(vaultDir, "${id}.thum.enc")
    fun exportTempDir() = File(context.cacheDir, "export").apply { mkdirs() }

    fun deleteMediaFiles(id: String) {
        mediaFile(id).delete()
        thumbFile(id).delete()
    }

    companion object {
        const val NOMEDIA = ".nomedia"
    }
}
