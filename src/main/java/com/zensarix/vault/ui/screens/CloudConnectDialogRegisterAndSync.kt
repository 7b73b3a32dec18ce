/*
 * Registers a new account and syncs it by calling `connect` with `true` as the third argument,
 * where login passes `false`. The result is reported through the same two callbacks.
 */
package com.zensarix.vault.ui.screens

import androidx.compose.runtime.MutableState
import com.zensarix.vault.VaultGraph

/** 注册新云账号并同步。 */
internal suspend fun cloudConnectDialogRegisterAndSync(
    onSyncError: (String) -> Unit,
    onResult: (String) -> Unit,
    busy: MutableState<Boolean>,
    user: MutableState<String>,
    pwd: MutableState<String>,
) {
    // `busy` is set before the suspend call and cleared after it returns.
    busy.value = true
    val summary = VaultGraph.sync.connect(
        user.value.trim(),
        pwd.value,
        true,
    )
    busy.value = false
    if (summary.error != null) onSyncError(summary.error) else onResult(summary.message ?: "已注册并同步")
}
