/*
 * Creates and holds one app-wide instance of each database, file, crypto, vault and cloud service,
 * and exposes them as properties only this object can set. The order of construction in init
 * matters because later services take earlier ones as arguments: auth needs keyStore and dao,
 * cloudApi needs account, and sync is built last because it needs six of the earlier objects.
 * tryAutoSync reads account and session, so it works only after init.
 */
package com.zensarix.vault

import android.app.Application
import com.zensarix.vault.cloud.AccountStore
import com.zensarix.vault.cloud.SyncEngine
import com.zensarix.vault.cloud.VaultApi
import com.zensarix.vault.crypto.KeyStoreManager
import com.zensarix.vault.data.FileRepository
import com.zensarix.vault.data.VaultDao
import com.zensarix.vault.data.VaultDatabase
import com.zensarix.vault.vault.AuthUnlock
import com.zensarix.vault.vault.BatchOps
import com.zensarix.vault.vault.BrowseVault
import com.zensarix.vault.vault.ExportMedia
import com.zensarix.vault.vault.ImportMedia
import com.zensarix.vault.vault.SearchMedia
import com.zensarix.vault.vault.VaultSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object VaultGraph {
    /**
     * SupervisorJob keeps one failed background job from cancelling the scope or its other jobs,
     * and the work runs on the IO dispatcher.
     */
    val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    lateinit var db: VaultDatabase
        private set
    lateinit var dao: VaultDao
        private set
    lateinit var fileRepo: FileRepository
        private set
    lateinit var session: VaultSession
        private set
    lateinit var keyStore: KeyStoreManager
        private set
    lateinit var auth: AuthUnlock
        private set
    lateinit var `import`: ImportMedia
        private set
    lateinit var browse: BrowseVault
        private set
    lateinit var search: SearchMedia
        private set
    lateinit var export: ExportMedia
        private set
    lateinit var batch: BatchOps
        private set
    lateinit var account: AccountStore
        private set
    lateinit var cloudApi: VaultApi
        private set
    lateinit var sync: SyncEngine
        private set

    /**
     * Must run before any property is read, because reading a lateinit property before it is set
     * throws; a second call replaces every instance.
     */
    fun init(context: Application) {
        val app = context.applicationContext as Application
        db = VaultDatabase.get(app)
        dao = db.dao()
        fileRepo = FileRepository(app)
        session = VaultSession()
        keyStore = KeyStoreManager()
        auth = AuthUnlock(app, keyStore, dao)
        `import` = ImportMedia(app, fileRepo, dao, session)
        browse = BrowseVault(app, fileRepo, dao, session)
        search = SearchMedia(dao)
        export = ExportMedia(app, fileRepo, dao, session)
        batch = BatchOps(dao, fileRepo)
        account = AccountStore(app)
        cloudApi = VaultApi(account)
        sync = SyncEngine(app, account, cloudApi, dao, fileRepo, session, auth)
    }

    // Syncs in the background only when enabled, logged in and the vault is unlocked; failures are ignored.
    fun tryAutoSync() {
        if (!account.autoSync) return
        // loadSession returns null unless the token, user id and username are all stored.
        if (account.loadSession() == null) return
        if (!session.isUnlocked) return
        // runCatching swallows any exception from syncNow, and launch returns at once, so the
        // caller never waits for the sync or sees its result.
        bgScope.launch { runCatching { sync.syncNow() } }
    }
}
