/*
 * A save button that copies the edited URL into `store.baseUrl`, closes the dialog by clearing
 * `showServer`, and sets the status message.
 */
package com.zensarix.vault.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zensarix.vault.cloud.AccountStore

/** 服务器地址对话框的确认按钮。 */
@Composable
internal fun SettingsScreenServerUrlButton(
    store: AccountStore,
    serverUrl: MutableState<String>,
    showServer: MutableState<Boolean>,
    msg: MutableState<String>,
) {
    Button(onClick = {
        store.baseUrl = serverUrl.value
        showServer.value = false
        msg.value = "服务器地址已更新"
    }) { Text("保存") }
}
