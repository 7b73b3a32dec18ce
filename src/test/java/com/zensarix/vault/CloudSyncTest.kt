/*
 * Tests connect, sync, deletion, recovery and auto-sync end to end against a VaultCloudServer
 * running in the test process. Before each test the server is started and account.baseUrl is
 * pointed at it; after each test it is stopped. Each test builds a vault through VaultGraph and
 * then checks local rows, blob files, remote blob ids and manifest bytes. newDevice wipes local
 * state and re-points the base URL, so one test can play two installs in turn against the same
 * server account. Each item is stored remotely as two blobs, its id and its id plus ".thum", so
 * upload and delete counts come in pairs.
 */
package com.zensarix.vault

import com.zensarix.vault.TestSupport.app
import com.zensarix.vault.TestSupport.offer
import com.zensarix.vault.TestSupport.png
import com.zensarix.vault.TestSupport.restart
import com.zensarix.vault.cloud.SyncEngine.RecoveryResult
import com.zensarix.vault.data.VaultDatabase
import com.zensarix.vault.data.entities.AlbumEntity
import com.zensarix.vault.data.entities.MediaTagEntity
import com.zensarix.vault.data.entities.TagEntity
import com.zensarix.vault.stubs.VaultCloudServer
import com.zensarix.vault.vault.AuthUnlock.UnlockResult
import com.zensarix.vault.vault.BrowseVault
import java.io.File
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Cloud connect, sync, deletion, recovery and auto-sync against the in-process server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CloudSyncTest {
    private lateinit var server: VaultCloudServer
    private val g = VaultGraph

    @Before fun startServer() {
        // A new server for each test, so no account or blob carries over from an earlier test.
        server = VaultCloudServer.start(0)
        g.account.baseUrl = server.baseUrl()
    }

    @After fun stopServer() = server.stop()

    /** A fresh install on another device, pointed at the same server. */
    private fun newDevice() {
        TestSupport.newInstall()
        g.account.baseUrl = server.baseUrl()
    }

    /**
     * Sets the password and unlocks the session with the returned key; import and decryption need
     * that key.
     */
    private fun setUp() = g.session.unlock(g.auth.setupPassword(PWD))
    private fun import(vararg names: String) = runBlocking { g.import.pickAndEncrypt(names.map { offer(it, png(40, 30)) }, false) }
    /**
     * Fails on any sync error, so the counts the tests read afterwards come from a sync that
     * completed.
     */
    private fun sync() = runBlocking { g.sync.syncNow() }.also { assertNull(it.error) }
    /** Once both sides hold every blob, a sync moves none of them. */
    private fun assertSyncMovesNothing() = sync().run { assertEquals(0 to 0, uploaded to downloaded) }
    private fun connect(pwd: String = PWD, register: Boolean = true) = runBlocking { g.sync.connect(USER, pwd, register) }
    private fun recover(pwd: String = PWD) = runBlocking { g.sync.recover(USER, pwd) }
    private fun rows() = runBlocking { g.dao.getAllMedia() }.associateBy { it.displayName }
    /**
     * Lists blob ids with the saved session's token, so it needs a connected account.
     */
    private fun remoteBlobs() = runBlocking { g.cloudApi.listBlobs(g.account.loadSession()!!.token) }.map { it.id }.toSet()
    /**
     * True only when both the thumbnail and the full image decrypt.
     */
    private fun decrypts(id: String) = runBlocking { g.browse.getThumbnail(id) != null && g.browse.openDecrypted(id) is BrowseVault.Decrypted.Image }

    @Test
    fun connectNeedsTheMasterPasswordAndLogoutStopsSync() {
        setUp()
        // A password other than the master password is refused, and no session is saved.
        assertEquals("云账户口令必须与当前主密码一致", connect("other").error)
        assertFalse(g.sync.hasSession())
        val first = connect()
        assertNull(first.error)
        // The first connect syncs, and its message is kept as lastSync.
        assertEquals(first.message, g.account.lastSync)
        val s = g.account.loadSession()!!
        // A token the server does not know surfaces as the API's 401.
        g.account.saveSession(s.userId, "expired", s.username)
        assertTrue(runBlocking { g.sync.syncNow() }.error!!.startsWith("HTTP 401"))
        g.account.clearSession()
        // With no session, sync is skipped rather than reported as an error.
        assertTrue(runBlocking { g.sync.syncNow() }.skipped)
    }

    @Test
    fun syncCarriesAdditionsFavouritesAndMovesBetweenInstallsBySyncRev() = runBlocking {
        setUp()
        import("a.png", "b.png")
        // Two items, each with a file and a thumbnail, make 4 uploads.
        assertEquals(4, connect().uploaded)
        assertSyncMovesNothing()
        // Rows from before any change, kept to play the first install later.
        val old = g.dao.getAllMedia()

        newDevice()
        // Ok(2): recovery brought back both items.
        assertEquals(RecoveryResult.Ok(2), recover())
        // Recovery already downloaded every blob, so nothing moves.
        assertSyncMovesNothing()
        val (a, b) = rows().let { it.getValue("a.png") to it.getValue("b.png") }
        g.batch.toggleFavorite(a.id)
        // The album id need not exist as a row; the move still sets it.
        g.batch.moveToAlbum(listOf(b.id), "user_1")
        import("c.png")
        val c = rows().getValue("c.png")
        sync()
        // The new item went up as its file and its thumbnail.
        assertTrue(remoteBlobs().containsAll(listOf(c.id, c.id + ".thum")))

        // This install now plays the first one: its older rows come back and it never had c.
        old.forEach { g.dao.insertMedia(it) }
        g.dao.deleteMedia(c)
        g.fileRepo.deleteMediaFiles(c.id)
        // The cloud rows, whose syncRev rose with the toggle and the move, replace the older
        // reinserted ones, and c comes down.
        sync()
        val now = rows()
        assertTrue(now.getValue("a.png").favorite)
        assertEquals("user_1", now.getValue("b.png").albumId)
        assertTrue(decrypts(c.id))
    }

    @Test
    fun aDeletionLeavesTheCloudAndEveryOtherDevice() = runBlocking {
        setUp()
        import("a.png", "b.png")
        connect()
        val b = rows().getValue("b.png")
        // Both files' bytes are saved so a later step can put them back, as on a device that still
        // has b.
        val files = listOf(g.fileRepo.mediaFile(b.id), g.fileRepo.thumbFile(b.id)).associateWith { it.readBytes() }
        g.batch.delete(listOf(b.id))
        // Records b's id so the next sync deletes its blobs remotely.
        g.sync.markLocalDeleted(listOf(b.id))
        // 2 is b's file and thumbnail blobs.
        assertEquals(2, sync().deleted)
        assertFalse(remoteBlobs().any { it.startsWith(b.id) })
        assertTrue(files.keys.none { it.exists() })
        // The pending-deletion list is cleared once the sync has sent it.
        assertTrue(g.account.getDeletedIds().isEmpty())

        // As a device that still holds b: its next sync drops b instead of uploading it again.
        g.dao.insertMedia(b)
        files.forEach { (f, bytes) -> f.writeBytes(bytes) }
        // The cloud already deleted b, so this sync removes the reinserted row and files instead
        // of uploading them.
        sync()
        assertNull(g.dao.getMedia(b.id))
        assertTrue(files.keys.none { it.exists() })
        assertFalse(remoteBlobs().any { it.startsWith(b.id) })
        assertEquals(listOf("a.png"), rows().keys.toList())
    }

    @Test
    fun recoverRestoresTheVaultOnANewDevice() = runBlocking {
        // An account without a manifest: the password is set here and the vault opens empty.
        g.cloudApi.register(USER, g.auth.authHashFor(USER, PWD))
        // Empty: the account has no manifest, so nothing is restored but the vault is set up and
        // unlocked.
        assertEquals(RecoveryResult.Empty, recover())
        assertTrue(g.auth.hasPassword && g.session.isUnlocked)
        import("a.png")
        val a = rows().getValue("a.png")
        g.batch.moveToAlbum(listOf(a.id), "user_1")
        g.dao.insertAlbum(AlbumEntity("user_1", "旅行", null, "user", 0))
        g.dao.insertTag(TagEntity("tag_sea", "sea"))
        g.dao.linkMediaTag(MediaTagEntity(a.id, "tag_sea"))
        // With register false, connect logs into the account made above and uploads the vault and
        // its metadata.
        assertNull(connect(register = false).error)

        newDevice()
        assertTrue(recover("wrong") is RecoveryResult.Error)
        // A failed recovery sets no local password.
        assertFalse(g.auth.hasPassword)
        assertEquals(RecoveryResult.Ok(1), recover())
        assertTrue(g.session.isUnlocked)
        // The album, tag and link all come back from the manifest along with the item.
        assertEquals("user_1", g.dao.getMedia(a.id)!!.albumId)
        assertEquals(listOf("旅行"), g.dao.getAllAlbums().map { it.name })
        assertEquals(listOf("sea"), g.dao.getAllTags().map { it.name })
        assertEquals(listOf(MediaTagEntity(a.id, "tag_sea")), g.dao.getAllMediaTags())
        assertTrue(decrypts(a.id))
        // The local password was set with the manifest's salt: it unlocks the same key.
        restart()
        val ok = g.auth.unlockWithPassword(PWD) as UnlockResult.Ok
        g.session.unlock(ok.kek)
        assertTrue(decrypts(a.id))
    }

    @Test
    fun aManifestOfAnotherVersionIsNotRead() = runBlocking {
        setUp()
        import("a.png")
        connect()
        val token = g.account.loadSession()!!.token
        // Rewrites byte 19 of the stored manifest to 2.
        suspend fun bumpVersion() = g.cloudApi.putManifest(token, g.cloudApi.getManifest(token)!!.also { it[19] = 2 })
        bumpVersion()
        // Sync reads it as an empty cloud: a row only the cloud listed is not brought back, and
        // its blobs, which that manifest may still list, stay.
        g.dao.deleteMedia(rows().getValue("a.png"))
        // No blob is deleted and the row is not restored.
        assertEquals(0, sync().deleted)
        assertEquals(0, g.dao.countMedia())
        assertEquals(2, remoteBlobs().size)
        // The sync wrote the manifest again, with 1 back at byte 19.
        assertEquals(1, g.cloudApi.getManifest(token)!![19].toInt())

        bumpVersion()
        newDevice()
        // Recovery reports a decryption error and leaves the new device without a password.
        assertEquals(RecoveryResult.Error("口令正确但清单解密失败，可能曾更换过主密码"), recover())
        assertFalse(g.auth.hasPassword)
    }

    @Test
    fun importAutoSyncsOnlyWhenSwitchedOn() = runBlocking {
        setUp()
        connect()
        import("a.png")
        val a = rows().getValue("a.png")
        suspend fun autoSync() {
            // tryAutoSync launches its work in bgScope; joining every child of that scope's job
            // waits for the work, with a 20 s cap.
            g.tryAutoSync()
            withTimeout(20_000) { g.bgScope.coroutineContext.job.children.forEach { it.join() } }
        }
        g.account.autoSync = false
        autoSync()
        // With the switch off, nothing was uploaded.
        assertTrue(remoteBlobs().isEmpty())
        g.account.autoSync = true
        autoSync()
        // With the switch on, exactly the item's file and thumbnail went up.
        assertEquals(setOf(a.id, a.id + ".thum"), remoteBlobs())
    }

    companion object {
        private const val USER = "alice"
        private const val PWD = "correct horse"
    }
}
