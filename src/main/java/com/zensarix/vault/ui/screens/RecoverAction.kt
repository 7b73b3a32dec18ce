package com.zensarix.vault.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.zensarix.vault.VaultGraph
import com.zensarix.vault.cloud.SyncEngine

/**
 * Restores the vault from the cloud with the entered account and password.
 *
 * On success (or when there is nothing to restore) the dialog closes and navigation continues;
 * on failure the error message is shown.
 */
internal suspend fun recover(
    recoverBusy: MutableState<Boolean>,
    recoverUser: MutableState<String>,
    recoverPwd: MutableState<String>,
    showRecover: MutableState<Boolean>,
    nav: NavController,
    recoverMsg: MutableState<String?>
) {
    // Set before the suspend call so the button shows progress while recovery runs.
    recoverBusy.value = true
    when (val r = VaultGraph.sync.recover(recoverUser.value.trim(), recoverPwd.value)) {
        is SyncEngine.RecoveryResult.Ok -> {
            showRecover.value = false
            goNext(nav)
        }
        // Nothing to restore is treated like success, and the user moves on.
        SyncEngine.RecoveryResult.Empty -> {
            showRecover.value = false
            goNext(nav)
        }
        is SyncEngine.RecoveryResult.Error -> {
            // Busy is cleared only here; on success the dialog closes instead.
            recoverBusy.value = false
            // Falls back to a fixed message when the error carries none.
            recoverMsg.value = r.message ?: "\u6062\u590d\u5931\u8d25"
        }
    }
}
