package com.zensarix.vault.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Label of the recover button; shows a progress text while recovery is running.
 */
@Composable
internal fun RecoverLabel(recoverBusy: MutableState<Boolean>) {
    // Reading recoverBusy.value here recomposes the label whenever recovery starts or fails.
    Text(
        if (recoverBusy.value) "\u6062\u590d\u4e2d\u2026" else "\u6062\u590d"
    )
}
