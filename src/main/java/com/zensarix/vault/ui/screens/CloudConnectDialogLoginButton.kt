/*
 * Renders the "login and sync" button for the cloud dialog. When the input passes its check, the
 * button calls `VaultGraph.sync.connect` in the given scope and sets `busy` around that call. It
 * then passes either the returned error or a message to the callbacks. The label reads the same
 * `busy` state, so the text changes while the call runs.
 */
package com.zensarix.vault.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zensarix.vault.VaultGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 云端连接对话框的「登录并同步」按钮。 */
@Composable
internal fun CloudConnectDialogLoginButton(
    onSyncError: (String) -> Unit,
    scope: CoroutineScope,
    onResult: (String) -> Unit,
    user: MutableState<String>,
    pwd: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    Button(
        onClick = {
            if (user.value.isBlank() || pwd.value.length < 4) {
                onSyncError("请输入用户名与至少 4 位密码")
            } else {
                scope.launch {
                    busy.value = true
                    val summary = VaultGraph.sync.connect(
                        user.value.trim(),
                        pwd.value,
                        false,
                    )
                    busy.value = false
                    // With no error, a null message falls back to the default text.
                    if (summary.error != null) onSyncError(summary.error) else onResult(summary.message ?: "已连接并同步")
                }
            }
        },
    ) { Text(if (busy.value) "连接中…" else "登录并同步") }
}
