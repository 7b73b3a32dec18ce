/*
 * Shows a set of media items picked elsewhere as a four-column thumbnail grid, with a bottom bar
 * to move them to an album, export them or delete them. The selection arrives through the shared
 * NavArgs.selectedIds field and is read once when the screen enters composition. Media and albums
 * come from flows collected as Compose state. Move and delete run in coroutines from the screen's
 * scope and pop back to the previous screen once their calls return. Export passes the same ids
 * onward through NavArgs before navigating.
 */
package com.zensarix.vault.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.zensarix.vault.VaultGraph
import com.zensarix.vault.ui.components.AsyncThumbnail
import com.zensarix.vault.ui.components.TopBar
import com.zensarix.vault.ui.icons.Lucide
import com.zensarix.vault.ui.icons.LucideIcon
import com.zensarix.vault.ui.navigation.NavArgs
import com.zensarix.vault.ui.theme.Tokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun BatchScreen(nav: NavController) {
    // Scope is tied to this composable, so its coroutines are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Captured once, so later writes to NavArgs.selectedIds do not change this screen's selection.
    val ids = remember { NavArgs.selectedIds }
    val all by VaultGraph.browse.allMediaFlow().collectAsState(initial = emptyList())
    // Recomputed on each recomposition; ids not found in the media list simply don't appear, and
    // the grid is empty until the flow's first emission replaces the empty initial list.
    val selected = all.filter { it.id in ids }
    val albums by VaultGraph.dao.observeAlbums().collectAsState(initial = emptyList())
    var showMove by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(Tokens.background)) {
        // The count uses ids.size, not selected.size, so it can differ from the number of
        // thumbnails shown.
        TopBar("已选 ${ids.size} 张", onBack = { nav.popBackStack() })

        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.fillMaxWidth().weight(1f).padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Keys must be unique within the grid; aspectRatio(1f) makes every cell square.
            items(selected, key = { it.id }) { AsyncThumbnail(it.id, Modifier.aspectRatio(1f)) }
        }

        Row(
            Modifier.fillMaxWidth().height(56.dp).background(Tokens.surface),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BatchAction(Lucide.images, "移动") { showMove = true }
            BatchAction(Lucide.upload, "导出") {
                // Writes the captured set back before navigating, so the export route reads the
                // same selection this screen shows.
                NavArgs.selectedIds = ids; nav.navigate("export")
            }
            BatchAction(Lucide.trash, "删除", Tokens.error) {
                scope.launch(Dispatchers.Main) {
                    // Delete the selected items, then leave the screen
                    VaultGraph.batch.delete(ids)
                    // Sync marking happens only after the batch delete has returned.
                    VaultGraph.sync.markLocalDeleted(ids)
                    // Runs only after delete returns; if it throws, the screen stays open.
                    nav.popBackStack()
                }
            }
        }
    }

    if (showMove) {
        AlertDialog(
            onDismissRequest = { showMove = false },
            confirmButton = { TextButton({ showMove = false }) { Text("关闭") } },
            title = { Text("移动到相册") },
            text = {
                Column {
                    // With no albums the dialog shows only the close button.
                    albums.forEach { album ->
                        Text(album.name, color = Tokens.textPrimary, fontSize = 16.sp,
                            modifier = Modifier.fillMaxWidth().clickable {
                                scope.launch(Dispatchers.Main) {
                                    // Reassign the selected items to the chosen album
                                    VaultGraph.batch.moveToAlbum(ids, album.id)
                                    // The dialog closes only after moveToAlbum returns; if it
                                    // throws, the dialog stays open and no navigation happens.
                                    showMove = false
                                    nav.popBackStack()
                                }
                            }.padding(12.dp))
                    }
                }
            },
        )
    }
}

@Composable
private fun BatchAction(icon: String, label: String, tint: Color = Tokens.textPrimary, onClick: () -> Unit) {
    // clickable comes before padding, so the 8dp padding is part of the touch area.
    Column(Modifier.clickable { onClick() }.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The tint colours both the icon and the label, which is how the delete action appears in
        // the error colour.
        LucideIcon(icon, tint = tint, size = 22)
        Text(label, color = tint, fontSize = 11.sp)
    }
}
