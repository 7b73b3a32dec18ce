/*
 * Drives the app through Robolectric as a user would, tapping and typing on Compose semantics
 * nodes and asserting on the text and content descriptions that appear. Each test either launches
 * MainActivity on an empty install or first seeds a vault through VaultGraph with startWith and
 * then launches. After the taps, the tests read VaultGraph's dao, fileRepo, auth and account
 * directly to check what was stored. The waits poll the semantics tree for up to ten seconds,
 * because unlocking, decrypting and Room emissions finish off the test thread. System pickers are
 * answered through Robolectric's shadow of the activity, with FolderDocumentsProvider serving the
 * picked and exported files. The cloud tests start a VaultCloudServer and stop it in a finally
 * block.
 */
package com.zensarix.vault

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.zensarix.vault.TestSupport.offer
import com.zensarix.vault.TestSupport.png
import com.zensarix.vault.data.entities.AlbumEntity
import com.zensarix.vault.stubs.FolderDocumentsProvider
import com.zensarix.vault.stubs.VaultCloudServer
import com.zensarix.vault.vault.BrowseVault
import java.io.File
import com.zensarix.vault.vault.AuthUnlock.UnlockResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Each job from MainActivity through the nav graph, as a user taps. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppUiTest {
    /**
     * The empty rule starts no activity itself, so a test can seed VaultGraph before launch()
     * opens MainActivity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Null until launch(); answerPicker dereferences it with !!, so it may only be called after a
     * launch.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    // An activity left open would keep the next test's Compose from ever being idle.
    @After
    fun close() {
        scenario?.close()
    }

    private fun launch() {
        // The scenario is kept so that close() can finish this activity after the test.
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** A vault with password 1234 and these items, left by an earlier run; then the app starts. */
    private fun startWith(vararg items: Pair<String, ByteArray>) {
        // setupPassword returns the key that the session then holds; the session is unlocked first
        // so the import has a key to wrap each item's key with.
        VaultGraph.session.unlock(VaultGraph.auth.setupPassword("1234"))
        // With false, the picked originals are kept, as the UI import does when its toggle is left
        // off (compare importCountsAnUnreadablePick, where b.png stays in pickerDir).
        runBlocking { VaultGraph.import.pickAndEncrypt(items.map { offer(it.first, it.second) }, false) }
        // Drops in-memory state so the launched app starts locked and sees only what was
        // persisted.
        TestSupport.restart()
        launch()
    }

    /**
     * The index counts every node with a set-text action in the current tree: on the setup screen
     * 0 is the password and 1 the confirmation.
     */
    private fun type(field: Int, text: String) = compose.onAllNodes(hasSetTextAction())[field].performTextInput(text)

    private fun unlock(pwd: String = "1234") {
        // Cleared first so that a retry does not append to text still in the field, as in the five
        // tries of fiveWrongPasswordsLockTheScreen.
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        type(0, pwd)
        compose.onNodeWithText("解锁").performClick()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForThumbs(desc: String = "缩略图", count: Int = 1) =
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().size == count }

    /** The new album's card stands above the "新建相册" row that made it. */
    private fun waitForAlbumCard() =
        compose.waitUntil(10_000) { compose.onAllNodesWithText("新建相册").fetchSemanticsNodes().size == 2 }

    /**
     * Reads the rows straight from the DAO, beside the UI, to check what the taps stored.
     */
    private fun media() = runBlocking { VaultGraph.dao.getAllMedia() }

    @Test
    fun firstStartSetsThePassword() {
        launch()
        // Three characters in both fields fail the length rule before they reach the match rule.
        type(0, "abc")
        type(1, "abc")
        compose.onNodeWithText("设置并进入").performClick()
        compose.onNodeWithText("密码至少 4 位").assertExists()
        // Field 0 now reads "abcd" while field 1 still reads "abc", so the length rule passes and
        // the mismatch message shows.
        type(0, "d")
        compose.onNodeWithText("设置并进入").performClick()
        compose.onNodeWithText("两次输入不一致").assertExists()
        // Both fields now read "abcd".
        type(1, "d")
        compose.onNodeWithText("设置并进入").performClick()
        waitForText("欢迎使用加密相册")
        // Checks that the password reached stored auth and not only the screen.
        assertTrue(VaultGraph.auth.unlockWithPassword("abcd") is UnlockResult.Ok)
    }

    @Test
    fun unlockAfterRestartRefusesAWrongPassword() {
        startWith("a.png" to png(40, 40))
        // "0000" differs from the seeded 1234, so the screen stays and shows the error; the right
        // password then opens the grid with its one thumbnail.
        unlock("0000")
        waitForText("密码错误，请重试")
        unlock()
        waitForThumbs()
    }

    @Test
    fun fiveWrongPasswordsLockTheScreen() {
        startWith()
        // Each try clears and retypes; after the fifth, both the lock message and the count of
        // five are shown.
        repeat(5) { unlock("bad!") }
        waitForText("操作已锁定，请稍后再试")
        compose.onNodeWithText("已错误 5 次，请稍后再试").assertExists()
    }

    @Test
    fun gridSelectsAndTheBatchScreenMovesAndDeletes() {
        // The 100 zero bytes of clip.mp4 give no thumbnail, so the clip appears under "无缩略图" with
        // a "视频" mark, while a.png appears under "缩略图".
        startWith("a.png" to png(40, 40), "clip.mp4" to ByteArray(100))
        // The album is inserted directly so the move dialog has a target; the move then sets the
        // item's albumId to user_1.
        runBlocking { VaultGraph.dao.insertAlbum(AlbumEntity("user_1", "旅行", null, "user", 0)) }
        unlock()
        waitForThumbs()
        compose.onNodeWithContentDescription("视频").assertExists()
        // A long press starts selection; after it, a plain tap (as at 213) adds to the selection
        // instead of opening detail.
        compose.onNodeWithContentDescription("缩略图").performTouchInput { longClick() }
        compose.onAllNodesWithContentDescription("已选中").assertCountEquals(1)
        // The selected mark is merged into the thumbnail's own node, so both descriptions sit on
        // one node.
        compose.onNode(hasContentDescription("缩略图") and hasContentDescription("已选中")).assertExists()
        compose.onNodeWithText("管理 (1)").performClick()
        compose.onNodeWithText("移动").performClick()
        waitForText("旅行")
        compose.onNodeWithText("旅行").performClick()
        // Back on the grid once the batch screen has left.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("移动").fetchSemanticsNodes().isEmpty() }
        // The move reached the row, not only the screen.
        assertEquals("user_1", media().single { it.displayName == "a.png" }.albumId)
        waitForThumbs()
        // The clip is long-pressed first this time, so tapping the image adds it and the count
        // becomes 2.
        compose.onNodeWithContentDescription("无缩略图").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("缩略图").performClick()
        compose.onAllNodesWithContentDescription("已选中").assertCountEquals(2)
        compose.onNodeWithText("管理 (2)").performClick()
        compose.onNodeWithText("删除").performClick()
        waitForText("保险箱还是空的")
        assertTrue(media().isEmpty())
        // Deleting also removes the encrypted files, found by their .enc suffix in vaultDir.
        assertFalse(VaultGraph.fileRepo.vaultDir.listFiles()!!.any { it.name.endsWith(".enc") })
    }

    @Test
    fun detailDecryptsTogglesFavouriteAndDeletes() {
        startWith("a.png" to png(40, 40))
        unlock()
        waitForThumbs()
        compose.onNodeWithContentDescription("缩略图").performClick()
        // The detail image carries the display name as its description, so this waits for the
        // decrypted picture.
        waitForThumbs("a.png")
        compose.onNodeWithText("收藏").performClick()
        waitForText("已收藏")
        // The favourite reached the stored row.
        assertTrue(media().single().favorite)
        compose.onNodeWithText("删除").performClick()
        waitForText("保险箱还是空的")
        assertTrue(media().isEmpty())
    }

    @Test
    fun albumsCreateListFavouritesAndWhatWasMoved() {
        startWith("a.png" to png(40, 40), "b.png" to png(30, 30))
        unlock()
        waitForThumbs(count = 2)
        compose.onNodeWithText("相册").performClick()
        compose.onNodeWithText("还没有相册").assertExists()
        // Creating the album adds a second "新建相册" node, which is what waitForAlbumCard counts.
        compose.onNodeWithText("新建相册").performClick()
        waitForAlbumCard()
        val album = runBlocking { VaultGraph.dao.getAllAlbums().single() }
        // Sorted by name, so a is a.png and b is b.png.
        val (a, b) = media().sortedBy { it.displayName }
        // These changes go through VaultGraph.batch rather than taps, to check that the screens
        // follow data changed elsewhere.
        runBlocking {
            VaultGraph.batch.toggleFavorite(a.id)
            VaultGraph.batch.moveToAlbum(listOf(b.id), album.id)
        }

        // The favourites list holds only a, so one thumbnail opens a.png.
        compose.onNodeWithText("收藏").performClick()
        waitForThumbs()
        compose.onNodeWithContentDescription("缩略图").performClick()
        waitForThumbs("a.png")
        compose.onNodeWithContentDescription("返回").performClick()
        // The album list starts empty again, so the card shows only once Room has emitted.
        waitForAlbumCard()
        // Index 0 is the album card, which stands above the create row.
        compose.onAllNodesWithText("新建相册")[0].performClick()
        // The album holds only the moved item, so its one thumbnail opens b.png.
        waitForThumbs()
        compose.onNodeWithContentDescription("缩略图").performClick()
        waitForThumbs("b.png")
    }

    @Test
    fun searchFindsByPartOfTheName() {
        startWith("beach.png" to png(20, 20), "mountain.png" to png(20, 20))
        unlock()
        waitForThumbs(count = 2)
        compose.onNodeWithText("搜索").performClick()
        // "EACH" in capitals finds beach.png alone: the search takes part of the name and ignores
        // case.
        type(0, "EACH")
        waitForThumbs()
        // Replacing the query reruns the search; "forest" matches nothing, so the empty message
        // shows and no thumbnails remain.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("forest")
        waitForText("没有找到匹配的照片")
        compose.onAllNodesWithContentDescription("缩略图").assertCountEquals(0)
    }

    @Test
    fun settingsShowStorageAndChangeAddressSyncPasswordAndPhrase() {
        startWith("a.png" to png(40, 40))
        unlock()
        waitForThumbs()
        compose.onNodeWithText("设置").performClick()
        // One 40×40 PNG shows as 0 MB and 1 item.
        waitForText("0 MB · 1 项")

        compose.onNodeWithText("服务器地址").performClick()
        // The address is stored in account.baseUrl as typed, trailing slash included.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("http://127.0.0.1:8080/")
        compose.onNodeWithText("保存").performClick()
        waitForText("服务器地址已更新")
        compose.onNodeWithText("好").performClick()
        assertEquals("http://127.0.0.1:8080/", VaultGraph.account.baseUrl)

        // onNode needs exactly one toggleable node on screen; tapping it turns autoSync from on to
        // off.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertFalse(VaultGraph.account.autoSync)

        compose.onNodeWithText("修改主密码").performScrollTo().performClick()
        // Field 0 takes the current password and field 1 the new one.
        type(0, "1234")
        type(1, "5678")
        compose.onNodeWithText("确认修改").performClick()
        waitForText("主密码已修改")
        compose.onNodeWithText("好").performClick()
        // After the change, only the new password unlocks.
        assertEquals(UnlockResult.WrongPassword, VaultGraph.auth.unlockWithPassword("1234"))
        assertTrue(VaultGraph.auth.unlockWithPassword("5678") is UnlockResult.Ok)
        // An item stored before the change still decrypts through the session.
        assertNotNull(runBlocking { VaultGraph.browse.getThumbnail(media().single().id) })

        compose.onNodeWithText("生成恢复短语").performScrollTo().performClick()
        waitForText("我已抄写")
        // Collects the text of every node inside the dialog; one of them must split into 12 words.
        val texts = compose.onAllNodes(hasAnyAncestor(isDialog())).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        assertTrue(texts.any { it.split(" ").size == 12 })
    }

    /** Answers the system picker that the screen just launched, as the user's choice. */
    private fun answerPicker(result: Intent) = scenario!!.onActivity {
        // nextStartedActivityForResult takes the intent the screen launched, and receiveResult
        // hands back RESULT_OK with the given data to that request, as the system picker would.
        val activity = shadowOf(it)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }

    private fun picked(vararg uris: Uri) = Intent().apply {
        // Puts every Uri into ClipData, as a multi-select picker returns them; at least one Uri is
        // needed because of uris[0].
        clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    }

    // A phone's height, so that onboarding's import button is on screen.
    @Test
    @Config(qualifiers = "h800dp")
    fun importEncryptsPickedPhotosAndVideosAndDeletesOriginals() {
        startWith()
        unlock()
        // An empty vault shows the onboarding import button, which the h800dp height keeps on
        // screen.
        waitForText("导入第一张照片")
        compose.onNodeWithText("导入第一张照片").performClick()
        compose.onNodeWithText("选择系统相册中的照片", substring = true).performClick()
        val photo = png(60, 40)
        answerPicker(picked(offer("p1.png", photo), offer("p2.png", png(30, 30)), offer("v.mp4", ByteArray(3000) { it.toByte() })))
        // The video is listed among the picks by its name.
        compose.onNodeWithText("v.mp4").assertExists()
        // The toggle makes the import delete the picked originals, as 339 and 340 then check.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("导入并加密（已选 3 张）").performClick()
        waitForText("已加密导入 3 张到保险箱")
        // All three originals are gone from the picker's folder.
        assertTrue(TestSupport.pickerDir.listFiles()!!.isEmpty())
        assertTrue(media().all { it.originalDeleted })
        val shown = runBlocking { VaultGraph.browse.openDecrypted(media().single { it.displayName == "p1.png" }.id) }
        // The 60×40 PNG is shown 30 pixels wide, as CoreRulesTest shows 200×100 at 100×50.
        assertEquals(30, (shown as BrowseVault.Decrypted.Image).bitmap.width)

        compose.onNodeWithText("完成").performClick()
        // Only the two PNGs have thumbnails; the video is marked with "视频".
        waitForThumbs(count = 2)
        compose.onNodeWithContentDescription("视频").assertExists()
    }

    @Test
    fun importCountsAnUnreadablePick() {
        startWith("a.png" to png(20, 20))
        unlock()
        waitForThumbs()
        compose.onNodeWithContentDescription("导入").performClick()
        compose.onNodeWithText("选择系统相册中的照片", substring = true).performClick()
        // This Uri names a document the provider does not hold, so its read fails while b.png
        // still imports.
        answerPicker(picked(offer("b.png", png(20, 20)), Uri.parse("content://${FolderDocumentsProvider.AUTHORITY}/document/gone.png")))
        compose.onNodeWithText("导入并加密（已选 2 张）").performClick()
        waitForText("成功 1 张，失败 1 张")
        // The toggle was left off, so the original of the one success stays.
        assertTrue(File(TestSupport.pickerDir, "b.png").exists())
    }

    @Test
    fun exportWritesDecryptedCopiesIntoThePickedFolder() {
        val a = png(40, 40)
        // A varied byte pattern, so that any change in the exported copy shows up in the
        // comparison.
        val clip = ByteArray(2000) { (it * 7).toByte() }
        startWith("a.png" to a, "clip.mp4" to clip)
        // Emptied so that the first exports land under their own names.
        TestSupport.pickerDir.listFiles()!!.forEach { it.delete() }
        // The tree Uri of the provider's root is what the folder picker hands back.
        val folder = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT_ID)
        unlock()
        waitForThumbs()
        // From detail: one item.
        compose.onNodeWithContentDescription("缩略图").performClick()
        compose.onNodeWithText("导出").performClick()
        // A warning dialog comes before the folder picker.
        compose.onNodeWithText("即将离开加密区").assertExists()
        compose.onNodeWithText("选择文件夹并导出").performClick()
        answerPicker(Intent().setData(folder))
        waitForText("已导出 1 张")
        // The exported file holds the original plaintext bytes.
        assertArrayEquals(a, File(TestSupport.pickerDir, "a.png").readBytes())
        compose.onNodeWithText("完成").performClick()
        compose.onNodeWithContentDescription("返回").performClick()

        // From the batch screen: several.
        waitForThumbs()
        compose.onNodeWithContentDescription("缩略图").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("无缩略图").performClick()
        compose.onNodeWithText("管理 (2)").performClick()
        compose.onNodeWithText("导出").performClick()
        compose.onNodeWithText("选择文件夹并导出").performClick()
        answerPicker(Intent().setData(folder))
        waitForText("已导出 2 张")
        // a.png already exists from the first export, so the second copy is written as "a
        // (1).png"; clip.mp4 is exported for the first time.
        assertArrayEquals(a, File(TestSupport.pickerDir, "a (1).png").readBytes())
        assertArrayEquals(clip, File(TestSupport.pickerDir, "clip.mp4").readBytes())
    }

    /**
     * Only fields inside the open dialog are counted, so fields on the screen behind do not shift
     * the index.
     */
    private fun dialogField(i: Int) = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i]

    @Test
    fun settingsRegistersWithTheCloudSyncsAndLogsOut() {
        val server = VaultCloudServer.start(0)
        try {
            startWith("a.png" to png(40, 40))
            unlock()
            waitForThumbs()
            compose.onNodeWithText("设置").performClick()
            compose.onNodeWithText("服务器地址").performClick()
            // The app is pointed at this test's server before any cloud call.
            dialogField(0).performTextReplacement(server.baseUrl())
            compose.onNodeWithText("保存").performClick()
            compose.onNodeWithText("好").performClick()
            compose.onNodeWithText("登录或注册").performClick()
            dialogField(0).performTextInput("alice")
            // The cloud password matches the master password 1234; CloudSyncTest shows a different
            // one is refused.
            dialogField(1).performTextInput("1234")
            compose.onNodeWithText("注册").performClick()
            // Registering syncs at once; the one item goes up as two blobs, its file and its
            // thumbnail.
            waitForText("同步完成（上传 2 · 下载 0 · 删除 0）")
            compose.onNodeWithText("好").performClick()
            compose.onNodeWithText("alice").assertExists()
            compose.onNodeWithText("同步完成（上传 2 · 下载 0 · 删除 0）").assertExists()
            compose.onNodeWithText("立即同步").performClick()
            // Both sides now hold every blob, so a second sync moves nothing.
            waitForText("同步完成（上传 0 · 下载 0 · 删除 0）")
            compose.onNodeWithText("好").performClick()
            compose.onNodeWithText("退出登录").performScrollTo().performClick()
            // Logging out brings back the login button.
            waitForText("登录或注册")
        } finally {
            server.stop()
        }
    }

    @Test
    fun unlockScreenRecoversTheVaultFromTheCloud() {
        val server = VaultCloudServer.start(0)
        try {
            VaultGraph.account.baseUrl = server.baseUrl()
            VaultGraph.session.unlock(VaultGraph.auth.setupPassword("1234"))
            runBlocking {
                VaultGraph.import.pickAndEncrypt(listOf(offer("a.png", png(40, 40))), false)
                // With true, connect registers bob, and the vault goes up before the local install
                // is wiped.
                VaultGraph.sync.connect("bob", "1234", true)
            }
            // newInstall wipes local state, so the base URL is set again.
            TestSupport.newInstall()
            VaultGraph.account.baseUrl = server.baseUrl()
            launch()
            compose.onNodeWithText("从云端恢复已有账户").performClick()
            dialogField(0).performTextInput("bob")
            // 4321 is not the vault's password, so recovery fails with a dialog and sets no local
            // password.
            dialogField(1).performTextInput("4321")
            compose.onNodeWithText("恢复").performClick()
            waitForText("提示")
            assertFalse(VaultGraph.auth.hasPassword)
            compose.onNodeWithText("好").performClick()
            dialogField(1).performTextClearance()
            dialogField(1).performTextInput("1234")
            compose.onNodeWithText("恢复").performClick()
            // While it runs, the button takes no second tap.
            compose.onNodeWithText("恢复中…").assertIsNotEnabled()
            waitForThumbs()
            // A successful recovery also unlocks the session, and the grid shows the restored
            // item.
            assertTrue(VaultGraph.session.isUnlocked)
        } finally {
            server.stop()
        }
    }
}
