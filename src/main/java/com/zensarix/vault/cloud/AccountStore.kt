/*
 * Persists the cloud login and the sync settings. The login (user id, token, username) is kept in
 * EncryptedSharedPreferences, whose keys and values are encrypted with an AES-256-GCM master key.
 * The server address, the autoSync, harmonyLock and icon settings, the last sync value and a set
 * of deleted ids are kept in a plain private prefs file. Every write uses apply, so it is queued
 * and the call returns without waiting for the disk write.
 */
package com.zensarix.vault.cloud

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class AccountStore(context: Context) {

    private val appCtx = context.applicationContext

    private val masterKey: MasterKey = MasterKey.Builder(appCtx)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val secretPrefs: SharedPreferences = EncryptedSharedPreferences.create(
        appCtx,
        "account_secure",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    private val prefs = appCtx.getSharedPreferences("sync_prefs", Context.MODE_PRIVATE)

    data class Session(val userId: String, val token: String, val username: String)

    fun saveSession(userId: String, token: String, username: String) {
        secretPrefs.edit()
            .putString(KEY_USER_ID, userId)
            .putString(KEY_TOKEN, token)
            .putString(KEY_USERNAME, username)
            .apply()
    }

    fun loadSession(): Session? {
        // If any of the three entries is missing, the result is null, so a partly written session
        // counts as logged out.
        val token = secretPrefs.getString(KEY_TOKEN, null) ?: return null
        val userId = secretPrefs.getString(KEY_USER_ID, null) ?: return null
        val username = secretPrefs.getString(KEY_USERNAME, null) ?: return null
        return Session(userId, token, username)
    }

    fun hasSession(): Boolean = loadSession() != null

    fun clearSession() {
        // clear removes every entry in the secure file, not only the three session keys.
        secretPrefs.edit().clear().apply()
    }

    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, "https://album.vault.example/") ?: "https://album.vault.example/"
        set(url) = prefs.edit().putString(KEY_BASE_URL, url.trim()).apply()

    var autoSync: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SYNC, true)
        set(v) = prefs.edit().putBoolean(KEY_AUTO_SYNC, v).apply()

    var harmonyLock: Boolean
        get() = prefs.getBoolean(KEY_HARMONY_LOCK, false)
        set(v) = prefs.edit().putBoolean(KEY_HARMONY_LOCK, v).apply()

    var selectedIcon: String
        get() = prefs.getString(KEY_ICON, ICON_DEFAULT) ?: ICON_DEFAULT
        set(v) = prefs.edit().putString(KEY_ICON, v).apply()

    var lastSync: String
        get() = prefs.getString(KEY_LAST_SYNC, "") ?: ""
        set(v) = prefs.edit().putString(KEY_LAST_SYNC, v).apply()

    /**
     * Merges into a new mutable copy because the set returned by getStringSet must not be
     * modified; duplicates collapse, so {a,b} plus [b,c] stores {a,b,c}.
     */
    fun addDeletedIds(ids: Collection<String>) {
        val current = getDeletedIds().toMutableSet()
        current.addAll(ids)
        prefs.edit().putStringSet(KEY_DELETED, current).apply()
    }

    fun getDeletedIds(): Set<String> =
        prefs.getStringSet(KEY_DELETED, emptySet()) ?: emptySet()

    fun clearDeletedIds() {
        prefs.edit().remove(KEY_DELETED).apply()
    }

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USERNAME = "username"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_AUTO_SYNC = "auto_sync"
        private const val KEY_HARMONY_LOCK = "harmony_lock"
        private const val KEY_ICON = "selected_icon"
        private const val KEY_LAST_SYNC = "last_sync"
        private const val KEY_DELETED = "deleted_ids"

        /**
         * The public icon constants are the values used for selectedIcon, and ICON_DEFAULT is what
         * the getter returns when nothing is stored.
         */
        const val ICON_DEFAULT = "default"
        const val ICON_TOOL = "tool"
        const val ICON_FILE = "file"
    }
}
