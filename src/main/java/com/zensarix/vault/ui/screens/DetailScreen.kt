/*
 * Shows one vault item by id: it loads the item's display name and favorite flag, decrypts it, and
 * renders either the image or a notice for a decrypted file reference. A bottom bar offers
 * favorite, export and delete. The `remember` state starts empty and is filled by a
 * `LaunchedEffect` keyed on `id`. Export hands the id to the export route through the shared
 * `NavArgs.selectedIds`. Delete removes the item, records the local deletion for sync, and then
 * leaves the screen.
 */
package com.zensarix.vault.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.zensarix.vault.VaultGraph
import com.zensarix.vault.ui.components.TopBar
import com.zensarix.vault.ui.icons.Lucide
import com.zensarix.vault.ui.icons.LucideIcon
import com.zensarix.vault.ui.navigation.NavArgs
import com.zensarix.vault.ui.theme.Tokens
import com.zensarix.vault.vault.BrowseVault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// 解密查看页 + 收藏/导出/删除
@Composable
fun DetailScreen(nav: NavController, id: String) {
    val scope = rememberCoroutineScope()
    // Stays null until the effect assigns the result of `openDecrypted`, and the null branch below
    // shows the decrypting text meanwhile.
    var decrypted by remember { mutableStateOf<BrowseVault.Decrypted?>(null) }
    var fav by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }

    // Runs again whenever `id` changes. Name and favorite are set before decryption, so the title
    // and star appear while decryption is still running. If `getMedia` returns null, the name is
    // empty and fav is false, but decryption is still attempted.
    LaunchedEffect(id) {
        val entity = VaultGraph.browse.getMedia(id)
        name = entity?.displayName ?: ""
        fav = entity?.favorite ?: false
        decrypted = VaultGraph.browse.openDecrypted(id)
    }

    Column(Modifier.fillMaxSize().background(Tokens.background), horizontalAlignment = Alignment.Start) {
        TopBar(title = name, onBack = { nav.popBackStack() })

        // `weight(1f)` gives this black viewer all the height left between the top bar and the
        // fixed 56dp action row.
        Box(Modifier.weight(1f).fillMaxWidth().background(Color.Black), contentAlignment = Alignment.Center) {
            when (val d = decrypted) {
                is BrowseVault.Decrypted.Image -> Image(
                    d.bitmap.asImageBitmap(), name, Modifier.fillMaxSize(),
                )
                is BrowseVault.Decrypted.FileRef -> {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        LucideIcon(Lucide.play, tint = Tokens.textInverse, size = 48)
                        Text("视频已解密到临时文件，可导出/分享", color = Tokens.textInverse, fontSize = 13.sp)
                    }
                }
                null -> Text("解密中…", color = Tokens.textInverse)
            }
        }

        // 底部操作：收藏 / 导出 / 删除
        Row(
            Modifier.fillMaxWidth().height(56.dp).background(Tokens.surface),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DetailAction(Lucide.star, if (fav) "已收藏" else "收藏", if (fav) Tokens.warning else Tokens.textSecondary) {
                // Uses the value returned by `toggleFavorite` instead of flipping `fav` locally,
                // so the star and label show whatever that call returns.
                scope.launch { fav = VaultGraph.batch.toggleFavorite(id) }
            }
            DetailAction(Lucide.upload, "导出", Tokens.textPrimary) {
                // This must be assigned before `navigate`, because the export destination takes
                // its selection from this shared field and not from the route.
                NavArgs.selectedIds = listOf(id)
                nav.navigate("export")
            }
            DetailAction(Lucide.trash, "删除", Tokens.error) {
                // These steps run in order: the batch delete, then `markLocalDeleted` with the
                // same single-id list, and only after both does the screen pop back.
                scope.launch(Dispatchers.Main) {
                    VaultGraph.batch.delete(listOf(id))
                    VaultGraph.sync.markLocalDeleted(listOf(id))
                    nav.popBackStack()
                }
            }
        }
    }
}

/**
 * Tints the icon and the label with the same colour. The whole padded column is the click target.
 */
@Composable
private fun DetailAction(icon: String, label: String, tint: Color, onClick: () -> Unit) {
    Column(
        Modifier
            .clickable { onClick() }
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        LucideIcon(icon, tint = tint, size = 22)
        Text(label, color = tint, fontSize = 11.sp)
    }
}
