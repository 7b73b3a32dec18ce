/*
 * Checks the rules beneath the screens by calling VaultGraph members directly under Robolectric:
 * password setup and unlock, lockout, re-wrapping on a password change, the recovery phrase,
 * import encryption, search and batch edits. Most tests begin with setUp, which sets the password
 * and unlocks the session with the returned key, because import and decryption read that key from
 * VaultSession. restart then checks which state persists across a relaunch. Content is decrypted
 * back through browse and compared, so a test passes only when the stored data opens with the key
 * that the session holds.
 */
package com.zensarix.vault

import android.graphics.BitmapFactory
import android.net.Uri
import com.zensarix.vault.TestSupport.app
import com.zensarix.vault.TestSupport.offer
import com.zensarix.vault.TestSupport.png
import com.zensarix.vault.TestSupport.restart
import com.zensarix.vault.crypto.AesGcm
import com.zensarix.vault.vault.AuthUnlock.UnlockResult
import com.zensarix.vault.vault.BrowseVault
import java.time.Duration
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/** The rules the jobs rest on, through VaultGraph as MainApplication starts it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreRulesTest {
    private fun setUp(pwd: String = "1234") = VaultGraph.session.unlock(VaultGraph.auth.setupPassword(pwd))

    /**
     * The false flag keeps the picked originals.
     */
    private fun import(vararg uris: Uri) = runBlocking { VaultGraph.import.pickAndEncrypt(uris.toList(), false) }

    private fun decryptsAll(): Boolean = runBlocking {
        // Checks thumbnails only, and is true for an empty vault.
        VaultGraph.dao.getAllMedia().all { VaultGraph.browse.getThumbnail(it.id) != null }
    }

    @Test
    fun passwordSurvivesRestartAndOnlyItUnlocks() {
        val kek = VaultGraph.auth.setupPassword("open sesame")
        restart()
        // A password that differs by the case of one letter is refused.
        assertEquals(UnlockResult.WrongPassword, VaultGraph.auth.unlockWithPassword("open sesamE"))
        val ok = VaultGraph.auth.unlockWithPassword("open sesame") as UnlockResult.Ok
        // Unlocking after a restart yields the same key that setup returned.
        assertArrayEquals(kek, ok.kek)
    }

    // Instrumented so that LockoutManager's wall clock follows Robolectric's.
    @Test
    @Config(instrumentedPackages = ["com.zensarix.vault.vault"])
    fun fiveWrongPasswordsLockUntilTheLockTimePasses() {
        setUp()
        // The first four wrong tries report WrongPassword; the fifth reports Locked.
        repeat(4) { assertEquals(UnlockResult.WrongPassword, VaultGraph.auth.unlockWithPassword("nope")) }
        assertTrue(VaultGraph.auth.unlockWithPassword("nope") is UnlockResult.Locked)
        restart()
        // Even the right password is refused while locked, and the lock survives a restart.
        assertTrue(VaultGraph.auth.unlockWithPassword("1234") is UnlockResult.Locked)
        // Five minutes on the clock is enough for the lock to lift.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        assertTrue(VaultGraph.auth.unlockWithPassword("1234") is UnlockResult.Ok)
    }

    @Test
    fun resetPasswordRewrapsEveryItem() {
        setUp("old-pass")
        assertEquals(2, import(offer("a.png", png(40, 40)), offer("b.png", png(30, 30))).success)
        val words = VaultGraph.auth.generateRecoveryPhrase(VaultGraph.session.requireKek()).joinToString(" ")
        // A row the old key cannot open, re-wrapped last: the change stops before anything is written.
        val bad = runBlocking { VaultGraph.dao.getAllMedia().first().copy(id = "bad", addedAt = 0, dkWrapped = ByteArray(48)) }
        runBlocking { VaultGraph.dao.insertMedia(bad) }
        // The bad row's failure propagates out of resetPassword.
        assertThrows(AEADBadTagException::class.java) { VaultGraph.auth.resetPassword("old-pass", "new-pass") }
        // The old password still works, so nothing was written.
        assertTrue(VaultGraph.auth.unlockWithPassword("old-pass") is UnlockResult.Ok)
        runBlocking { VaultGraph.dao.deleteMedia(bad) }
        assertTrue(decryptsAll())

        assertTrue(VaultGraph.auth.resetPassword("old-pass", "new-pass"))
        // After the change, the old password no longer passes reset.
        assertFalse(VaultGraph.auth.resetPassword("old-pass", "x"))
        val ok = VaultGraph.auth.unlockWithPassword("new-pass") as UnlockResult.Ok
        VaultGraph.session.unlock(ok.kek)
        assertTrue(decryptsAll())
        // The phrase wrapped the old key, so it is not offered as one that still works.
        assertEquals(UnlockResult.NoPassword, VaultGraph.auth.restoreFromPhrase(words, "again"))
    }

    @Test
    fun recoveryPhraseRestoresAndAWrongOneDoesNot() {
        setUp("forgotten")
        assertEquals(1, import(offer("a.png", png(40, 40))).success)
        val words = VaultGraph.auth.generateRecoveryPhrase(VaultGraph.session.requireKek())
        // The phrase has 12 words.
        assertEquals(12, words.size)
        restart()
        // The same words in reverse order are refused.
        val wrong = words.reversed().joinToString(" ")
        assertEquals(UnlockResult.WrongPassword, VaultGraph.auth.restoreFromPhrase(wrong, "whatever"))
        // A valid phrase sets "fresh" as the new password and returns the key.
        val ok = VaultGraph.auth.restoreFromPhrase(words.joinToString(" "), "fresh") as UnlockResult.Ok
        VaultGraph.session.unlock(ok.kek)
        assertTrue(decryptsAll())
        // The old password stops working once the phrase has set a new one.
        assertEquals(UnlockResult.WrongPassword, VaultGraph.auth.unlockWithPassword("forgotten"))
        assertTrue(VaultGraph.auth.unlockWithPassword("fresh") is UnlockResult.Ok)
    }

    @Test
    fun importEncryptsFileAndThumbnailAndCountsFailures() = runBlocking {
        setUp()
        val image = png(200, 100)
        val video = ByteArray(5000) { it.toByte() }
        val missing = Uri.parse("content://${com.zensarix.vault.stubs.FolderDocumentsProvider.AUTHORITY}/document/gone.png")
        // The missing Uri counts as one failure, and the other two picks still import.
        val result = VaultGraph.import.pickAndEncrypt(listOf(offer("cat.png", image), missing, offer("clip.mp4", video)), false)
        assertEquals(2, result.success)
        assertEquals(1, result.failed)

        val rows = VaultGraph.dao.getAllMedia().associateBy { it.displayName }
        val cat = rows.getValue("cat.png")
        assertEquals("image/png", cat.mime)
        val stored = VaultGraph.fileRepo.mediaFile(cat.id).readBytes()
        // No run of bytes in the stored file equals the plaintext PNG.
        assertFalse(stored.asList().windowed(image.size).any { it == image.asList() })
        // The file is the IV-prefixed layout: the item's key opens it in one piece.
        val dk = AesGcm.decrypt(VaultGraph.session.requireKek(), cat.dkWrapped, cat.dkWrapIv)
        assertArrayEquals(image, AesGcm.decrypt(dk, stored))
        val shown = VaultGraph.browse.openDecrypted(cat.id) as BrowseVault.Decrypted.Image
        assertEquals(100, shown.bitmap.width)
        // The 200×100 image decrypts at 100×50.
        assertEquals(50, shown.bitmap.height)
        assertNotNull(VaultGraph.browse.getThumbnail(cat.id))

        val clip = rows.getValue("clip.mp4")
        // The video gets no thumbnail file.
        assertFalse(VaultGraph.fileRepo.thumbFile(clip.id).exists())
        // A video decrypts to a file, not a bitmap, and that file holds the original bytes.
        val file = VaultGraph.browse.openDecrypted(clip.id) as BrowseVault.Decrypted.FileRef
        assertArrayEquals(video, file.file.readBytes())
        assertEquals(2, VaultGraph.dao.countMedia())
    }

    @Test
    fun searchFindsByPartOfTheName() = runBlocking {
        setUp()
        import(offer("beach-2024.png", png(20, 20)), offer("mountain.png", png(20, 20)))
        // "ach-20" matches from the middle of a name.
        assertEquals(listOf("beach-2024.png"), VaultGraph.search.search("ach-20").map { it.displayName })
        assertTrue(VaultGraph.search.search("forest").isEmpty())
    }

    @Test
    fun batchFavouriteMoveAndDelete() = runBlocking {
        setUp()
        import(offer("a.png", png(20, 20)), offer("b.png", png(20, 20)))
        val (a, b) = VaultGraph.dao.getAllMedia().sortedBy { it.displayName }
        assertTrue(VaultGraph.batch.toggleFavorite(a.id))
        // Toggling the favourite raises the row's syncRev.
        assertTrue(VaultGraph.dao.getMedia(a.id)!!.syncRev > a.syncRev)
        // The unknown id is skipped, so 2 rows move.
        assertEquals(2, VaultGraph.batch.moveToAlbum(listOf(a.id, b.id, "unknown"), "user_1"))
        assertEquals(setOf("a.png", "b.png"), VaultGraph.dao.getAllMedia().filter { it.albumId == "user_1" }.map { it.displayName }.toSet())
        assertEquals(1, VaultGraph.batch.delete(listOf(b.id)))
        // Deleting removes both the media file and the thumbnail file.
        assertFalse(VaultGraph.fileRepo.mediaFile(b.id).exists())
        assertFalse(VaultGraph.fileRepo.thumbFile(b.id).exists())
        assertEquals(listOf(a.id), VaultGraph.dao.getAllMedia().map { it.id })
    }
}
