package com.zensarix.vault.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zensarix.vault.ui.theme.Tokens

/**
 * Label of the unlock button: first setup shows "set up and enter", otherwise "unlock".
 */
@Composable
internal fun SetupOrUnlockLabel(firstSetup: Boolean) {
    // TextInverse is meant for primary-colored backgrounds, so this label suits only a
    // primary-filled button.
    Text(
        if (firstSetup) "\u8bbe\u7f6e\u5e76\u8fdb\u5165" else "\u89e3\u9501",
        color = Tokens.textInverse
    )
}
