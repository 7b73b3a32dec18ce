/*
 * Drives the unlock screen through the Compose test APIs. Each test first builds a vault straight
 * through VaultGraph (password "1234", one imported image and, when asked, a recovery phrase). It
 * then rebuilds the object graph so the session is locked, and launches MainActivity.
 * ShadowBiometricSensor plays the finger: its succeed, fail and cancel calls answer the prompt
 * only after a tap has shown it. Each outcome is checked on screen (the image appears, a message
 * is shown) and again through VaultGraph.session and VaultGraph.auth, so a test also shows which
 * password unlocks afterwards.
 */
package com.zensarix.vault

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.zensarix.vault.TestSupport.offer
import com.zensarix.vault.TestSupport.png
import com.zensarix.vault.stubs.ShadowBiometricSensor
import com.zensarix.vault.vault.AuthUnlock.UnlockResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Biometric unlock and the recovery phrase, tapped through the unlock screen after a restart. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowBiometricSensor::class])
class UnlockRecoveryTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    /** A vault with password "1234" and one image, then a fresh, locked start of the app. */
    private fun start(phrase: Boolean = false): String {
        // setupPassword returns the kek that both the session unlock and generateRecoveryPhrase
        // take, so the phrase has to be made here, before the restart.
        val kek = VaultGraph.auth.setupPassword("1234")
        runBlocking {
            VaultGraph.session.unlock(kek)
            // Imports while unlocked, leaving one image whose thumbnail later shows that an unlock
            // really opened the vault.
            VaultGraph.import.pickAndEncrypt(listOf(offer("a.png", png(40, 40))), false)
        }
        val words = if (phrase) VaultGraph.auth.generateRecoveryPhrase(kek).joinToString(" ") else ""
        // Rebuilds VaultGraph over the same data, so the activity launched next starts locked and
        // must pass through the unlock screen.
        TestSupport.restart()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return words
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Polls for up to 10 seconds, because the reply to a tap or a sensor callback reaches the
     * screen asynchronously.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Counts only editable fields inside a dialog: index 0 is the phrase field and index 1 the new
     * password, never the password field of the screen behind it.
     */
    private fun dialogField(i: Int) = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i]

    private fun opensVault() {
        // Waits for a node with the imported image's content description, then checks the session,
        // so a screen change without an unlock still fails.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("缩略图").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(VaultGraph.session.isUnlocked)
    }

    @Test
    fun biometricSuccessOpensTheVault() {
        start()
        tap("使用生物识别解锁")
        // Lets the tap reach authenticate, where the shadow records the callback; without this,
        // succeed finds no prompt showing and throws.
        rule.waitForIdle()
        ShadowBiometricSensor.succeed()
        opensVault()
    }

    @Test
    fun failedOrCancelledPromptFallsBackToPassword() {
        start()
        tap("使用生物识别解锁")
        rule.waitForIdle()
        // fail keeps the recorded callback, so the cancel further down still reaches the same
        // prompt.
        ShadowBiometricSensor.fail()
        waitFor("生物识别不可用，请使用密码")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("0000")
        tap("解锁")
        waitFor("密码错误，请重试")
        ShadowBiometricSensor.cancel()
        waitFor("生物识别不可用，请使用密码")
        assertFalse(VaultGraph.session.isUnlocked)
    }

    @Test
    fun rightPhraseWhileLockedOutSetsTheNewPassword() {
        val words = start(phrase = true)
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("0000")
        // Five wrong tries with "0000" bring on the lockout, and the recovery button must still
        // work during it.
        repeat(5) { tap("解锁") }
        waitFor("操作已锁定，请稍后再试")
        tap("使用恢复短语重设密码")
        dialogField(0).performTextInput(words)
        dialogField(1).performTextInput("fresh")
        tap("重设并解锁")
        opensVault()
        // Every stored item's thumbnail must still come back after the reset, so the vault's
        // existing data stays readable.
        runBlocking { VaultGraph.dao.getAllMedia().forEach { assertNotNull(VaultGraph.browse.getThumbnail(it.id)) } }
        assertEquals(UnlockResult.WrongPassword, VaultGraph.auth.unlockWithPassword("1234"))
        assertTrue(VaultGraph.auth.unlockWithPassword("fresh") is UnlockResult.Ok)
    }

    @Test
    fun wrongPhraseOrShortPasswordChangesNothing() {
        val words = start(phrase = true)
        tap("使用恢复短语重设密码")
        // The same words in reverse order, so only their order is wrong.
        dialogField(0).performTextInput(words.split(" ").reversed().joinToString(" "))
        dialogField(1).performTextInput("ab")
        tap("重设并解锁")
        // The length message appears first, so the two-character password is refused before the
        // phrase is checked.
        waitFor("新密码至少 4 位")
        tap("好")
        // Typing appends, so the field now holds "abcd": long enough to pass the length check and
        // reach the phrase check.
        dialogField(1).performTextInput("cd")
        tap("重设并解锁")
        waitFor("恢复短语不正确")
        assertFalse(VaultGraph.session.isUnlocked)
        // Neither attempt changed the password: "abcd" fails and "1234" still works.
        assertEquals(UnlockResult.WrongPassword, VaultGraph.auth.unlockWithPassword("abcd"))
        assertTrue(VaultGraph.auth.unlockWithPassword("1234") is UnlockResult.Ok)
    }
}
