package com.zensarix.vault

import android.Manifest
import android.content.pm.ProviderInfo
import com.zensarix.vault.data.VaultDatabase
import com.zensarix.vault.stubs.AndroidKeyStoreProvider
import com.zensarix.vault.stubs.FolderDocumentsProvider
import org.robolectric.Robolectric

/**
 * Robolectric creates this instead of MainApplication (its "Test" + name rule): it installs the
 * device's stand-ins before MainApplication.onCreate runs VaultGraph.init.
 */
class TestMainApplication : MainApplication() {
    override fun onCreate() {
        // A fresh device keystore, and no database left open by an earlier test.
        AndroidKeyStoreProvider.install()
        VaultDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(
            ProviderInfo().apply {
                authority = FolderDocumentsProvider.AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            },
        )
        super.onCreate()
    }
}
