/*
 * Builds the settings screen: storage use, the cloud server and account, auto-sync and last sync
 * time, changing the master password and generating a recovery phrase. Each action either sets a
 * flag that shows one of the AlertDialogs below the main column or launches a coroutine in the
 * composition scope. Outcomes are reported by setting msg, which shows a shared notice dialog
 * until the user dismisses it. Account values are read from the store once into state, and the
 * handlers write changes back to the store and refresh the state.
 */
package com.zensarix.vault.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.zensarix.vault.VaultGraph
import com.zensarix.vault.ui.components.TopBar
import com.zensarix.vault.ui.theme.Tokens
import com.zensarix.vault.vault.AuthUnlock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 设置：存储占用、云同步、主密码与恢复短语。 */
@Composable
fun SettingsScreen(nav: NavController) {
    // The scope is tied to this composition, so leaving the screen cancels any sync, registration,
    // phrase or password job still running in it.
    val scope = rememberCoroutineScope()
    val store = VaultGraph.account
    // These are passed as MutableState so loadStorageStats can write them; until it does, the row
    // reads 0 MB · 0.
    val sizeMb = remember { mutableStateOf(0L) }
    val count = remember { mutableStateOf(0) }
    // Non-empty text is shown in the notice dialog.
    val msg = remember { mutableStateOf("") }
    // Read once on first composition; only onCloudResult and the sign-out row refresh it later.
    var cloud by remember { mutableStateOf(VaultGraph.sync.currentSession()) }
    var lastSync by remember { mutableStateOf(store.lastSync) }
    var autoSync by remember { mutableStateOf(store.autoSync) }
    val showServer = remember { mutableStateOf(false) }
    // Starts from the stored base URL; dialog edits change only this state, which the confirm
    // button receives along with store.
    val serverUrl = remember { mutableStateOf(store.baseUrl) }
    var showCloud by remember { mutableStateOf(false) }
    val cloudUser = remember { mutableStateOf("") }
    val cloudPwd = remember { mutableStateOf("") }
    // While true, tapping outside the cloud dialog does not close it.
    val cloudBusy = remember { mutableStateOf(false) }
    var showChange by remember { mutableStateOf(false) }
    var oldPwd by remember { mutableStateOf("") }
    var newPwd by remember { mutableStateOf("") }
    // Non-null while the recovery phrase dialog is up; the confirm button sets it back to null.
    var phrase by remember { mutableStateOf<List<String>?>(null) }

    // The Unit key runs this once when the screen enters composition.
    LaunchedEffect(Unit) { loadStorageStats(sizeMb, count) }
    val onCloudError: (String) -> Unit = { msg.value = it }
    // Besides showing the message, the result handler closes the login dialog and re-reads the
    // session and last sync, because logging in or registering changes both.
    val onCloudResult: (String) -> Unit = {
        msg.value = it
        showCloud = false
        cloud = VaultGraph.sync.currentSession()
        lastSync = store.lastSync
    }

    Column(Modifier.fillMaxSize().background(Tokens.background)) {
        TopBar("设置")
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SectionTitle("存储")
            // For example, 12 MB over 34 items reads "12 MB · 34 项".
            SettingRow("私密空间占用", "${sizeMb.value} MB · ${count.value} 项")

            SectionTitle("云同步")
            SettingRow("服务器地址", serverUrl.value) { showServer.value = true }
            // A local val lets the null check smart-cast the delegated state.
            val account = cloud
            if (account == null) {
                SettingRow("云账户", "登录或注册") { showCloud = true }
            } else {
                SettingRow("云账户", account.username)
                SettingRow("立即同步", "") {
                    scope.launch {
                        // When the sync result has a non-null error, that error is shown in place
                        // of the message. lastSync is re-read so the row below updates.
                        val s = VaultGraph.sync.syncNow()
                        msg.value = s.error ?: s.message
                        lastSync = store.lastSync
                    }
                }
                SettingRow("退出登录", "") {
                    // The stored session and the local state are cleared together, so the account
                    // rows switch back to the login row.
                    store.clearSession()
                    cloud = null
                }
            }
            Row(Modifier.fillMaxWidth().background(Tokens.surface).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("自动同步", Modifier.weight(1f), color = Tokens.textPrimary, fontSize = 16.sp)
                // The toggle writes the local state for redraw and the store so the choice is
                // kept.
                Switch(
                    checked = autoSync,
                    onCheckedChange = { autoSync = it; store.autoSync = it },
                    colors = SwitchDefaults.colors(checkedTrackColor = Tokens.primary),
                )
            }
            // An empty stored value shows the never-synced text.
            SettingRow("上次同步", lastSync.ifEmpty { "从未同步" })

            SectionTitle("安全")
            SettingRow("修改主密码", "") { showChange = true }
            SettingRow("生成恢复短语", "") {
                scope.launch {
                    // generateRecoveryPhrase runs on Dispatchers.IO, and phrase is assigned back
                    // on the scope's context, which opens the phrase dialog.
                    phrase = withContext(Dispatchers.IO) {
                        VaultGraph.auth.generateRecoveryPhrase(VaultGraph.session.requireKek())
                    }
                }
            }
        }
        BottomNav(nav, current = "settings")
    }

    if (showServer.value) {
        AlertDialog(
            onDismissRequest = { showServer.value = false },
            title = { Text("服务器地址") },
            text = { TextField(serverUrl.value, { serverUrl.value = it }, singleLine = true) },
            confirmButton = { SettingsScreenServerUrlButton(store, serverUrl, showServer, msg) },
            dismissButton = { TextButton({ showServer.value = false }) { Text("取消") } },
        )
    }
    if (showCloud) {
        AlertDialog(
            onDismissRequest = { if (!cloudBusy.value) showCloud = false },
            title = { Text("连接云账户") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("云账户口令须与主密码一致；照片在本机加密后上传。", color = Tokens.textSecondary, fontSize = 13.sp)
                    TextField(cloudUser.value, { cloudUser.value = it }, placeholder = { Text("用户名") }, singleLine = true)
                    PasswordInput(cloudPwd, "主密码")
                }
            },
            confirmButton = { CloudConnectDialogLoginButton(onCloudError, scope, onCloudResult, cloudUser, cloudPwd, cloudBusy) },
            dismissButton = {
                TextButton({
                    // Register checks its input here. A blank user name or a password of fewer
                    // than 4 characters only shows an error; for example, a 3-character password
                    // such as "abc" is refused.
                    if (cloudUser.value.isBlank() || cloudPwd.value.length < 4) {
                        onCloudError("请输入用户名与至少 4 位密码")
                    } else {
                        scope.launch {
                            // cloudBusy is handed to the registration call along with both
                            // handlers.
                            cloudConnectDialogRegisterAndSync(onCloudError, onCloudResult, cloudBusy, cloudUser, cloudPwd)
                        }
                    }
                }) { Text("注册") }
            },
        )
    }
    if (showChange) {
        // These are remembered inside the branch, so they are dropped when the dialog closes and
        // start empty when it opens again.
        val old = remember { mutableStateOf("") }
        val new = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showChange = false },
            title = { Text("修改主密码") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PasswordInput(old, "原主密码")
                    PasswordInput(new, "新主密码（至少 4 位）")
                }
            },
            confirmButton = {
                Button({
                    // Only the new password's length is checked before launching; the old password
                    // is checked by resetPassword.
                    if (new.value.length < 4) {
                        msg.value = "新密码至少 4 位"
                        return@Button
                    }
                    scope.launch {
                        val auth = VaultGraph.auth
                        // resetPassword re-wraps every item's key under the new KEK, which then
                        // replaces the old one in the session.
                        val ok = withContext(Dispatchers.IO) {
                            // && short-circuits, so a false resetPassword skips the unlock. ok is
                            // true only when unlocking with the new password returns Ok, and that
                            // Ok's KEK is passed to the session first.
                            auth.resetPassword(old.value, new.value) &&
                                (auth.unlockWithPassword(new.value) as? AuthUnlock.UnlockResult.Ok)
                                    ?.also { VaultGraph.session.unlock(it.kek) } != null
                        }
                        // Every false result shows the wrong-password text and leaves the dialog
                        // open; only success closes it.
                        msg.value = if (ok) "主密码已修改" else "原主密码错误"
                        if (ok) showChange = false
                    }
                }) { Text("确认修改") }
            },
            dismissButton = { TextButton({ showChange = false }) { Text("取消") } },
        )
    }
    // onDismissRequest does nothing, so this dialog closes only through its button.
    phrase?.let { words ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("恢复短语") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("请按顺序抄写并妥善保管，它只显示这一次。忘记主密码时，可用它设置新密码。", color = Tokens.textSecondary, fontSize = 13.sp)
                    // The words are shown in list order, separated by single spaces.
                    Text(words.joinToString(" "), color = Tokens.textPrimary, fontSize = 16.sp)
                }
            },
            confirmButton = { TextButton({ phrase = null }) { Text("我已抄写") } },
        )
    }
    // One notice dialog serves every message; setting msg back to empty hides it.
    if (msg.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { msg.value = "" },
            title = { Text("提示") },
            text = { Text(msg.value) },
            confirmButton = { TextButton({ msg.value = "" }) { Text("好") } },
        )
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, Modifier.padding(top = 8.dp), color = Tokens.textSecondary, fontSize = 14.sp)
}

/**
 * Without onClick the row gets no clickable modifier, so it ignores taps and shows no ripple.
 */
@Composable
private fun SettingRow(title: String, value: String, onClick: (() -> Unit)? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Tokens.surface)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title stays on one line, and the value beside it wraps instead.
        Text(title, color = Tokens.textPrimary, fontSize = 16.sp, maxLines = 1)
        // The value takes what the title leaves, so a long one wraps on its side.
        Text(
            value, Modifier.weight(1f).padding(start = 16.dp),
            color = Tokens.textSecondary, fontSize = 14.sp, textAlign = TextAlign.End,
        )
    }
}

/**
 * A single-line field bound to the given state that masks what is typed.
 */
@Composable
private fun PasswordInput(state: MutableState<String>, placeholder: String) {
    TextField(
        state.value,
        { state.value = it },
        placeholder = { Text(placeholder) },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
}
