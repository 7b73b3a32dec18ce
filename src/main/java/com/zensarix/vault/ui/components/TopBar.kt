/*
 * Draws a 56 dp title bar on the surface color. From left to right it holds an optional back icon,
 * the title stretched over the free width, and whatever composable the caller passes for the
 * trailing slot. Screens with no back action, such as the search screen, pass only a title.
 */
package com.zensarix.vault.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zensarix.vault.ui.icons.Lucide
import com.zensarix.vault.ui.icons.LucideIcon
import com.zensarix.vault.ui.theme.Tokens

/** Title bar: a back arrow when [onBack] is given, the title, and [settingsAction] at the end. */
@Composable
fun TopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    settingsAction: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().height(56.dp).background(Tokens.surface).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without onBack the icon is left out entirely, so the title starts at the row's 12 dp
        // padding.
        if (onBack != null) {
            // The padding comes after clickable, so the 8 dp gap before the title is also part of
            // the tap area.
            LucideIcon(
                Lucide.back,
                Modifier.semantics { contentDescription = "返回" }.clickable { onBack() }.padding(end = 8.dp),
            )
        }
        // weight(1f) gives the title the width the icons leave, which pushes settingsAction to the
        // end of the row.
        Text(title, Modifier.weight(1f), color = Tokens.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        // When no action is given, nothing is drawn in the trailing slot.
        settingsAction?.invoke()
    }
}
