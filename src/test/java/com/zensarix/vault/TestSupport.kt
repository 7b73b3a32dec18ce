package com.zensarix.vault

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import com.zensarix.vault.data.VaultDatabase
import com.zensarix.vault.stubs.FolderDocumentsProvider
import java.io.ByteArrayOutputStream
import java.io.File

/** Shared by the tests: the app, files offered by the stand-in documents provider, images. */
object TestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The stand-in provider's folder: what the system picker would offer. */
    val pickerDir: File get() = File(app.cacheDir, "documents").apply { mkdirs() }

    fun png(width: Int, height: Int, color: Int = Color.RED): ByteArray {
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Puts a file in the picker's folder and returns its content URI. */
    fun offer(name: String, bytes: ByteArray): Uri {
        File(pickerDir, name).writeBytes(bytes)
        return DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, name)
    }

    /** A new process on the same device: the app's objects are made again over the same data. */
    fun restart() = VaultGraph.init(app)

    /** Clears the app's data as a fresh install would have it (the keystore stays), then starts it. */
    fun newInstall() {
        VaultGraph.db.close()
        VaultDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        listOf(app.filesDir, app.getDatabasePath("x").parentFile, app.cacheDir, app.getExternalFilesDir(null))
            .forEach { it?.deleteRecursively() }
        File(app.dataDir, "shared_prefs").list()?.forEach {
            app.getSharedPreferences(it.removeSuffix(".xml"), 0).edit().clear().commit()
        }
        restart()
    }
}
