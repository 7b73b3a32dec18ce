/*
 * Shows the vault's main photo grid, switching between an empty-state guide and a four-column grid
 * fed by the media flow from VaultGraph.browse. A set of selected ids in remembered state drives
 * selection mode. While the set is non-empty, the top bar shows the count and a clear action, and
 * the import button is hidden. A bottom button then passes the ids to the batch route through
 * NavArgs.selectedIds before navigating. BottomNav is shared tab navigation that highlights the
 * tab whose route equals the given current value.
 */
package com.zensarix.vault.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.zensarix.vault.VaultGraph
import com.zensarix.vault.ui.components.TopBar
import com.zensarix.vault.ui.icons.Lucide
import com.zensarix.vault.ui.icons.LucideIcon
import com.zensarix.vault.ui.navigation.NavArgs
import com.zensarix.vault.ui.theme.Tokens

@Composable
fun AllPhotosScreen(nav: NavController) {
    // Because the initial value is an empty list, the first frame before the flow emits shows the
    // empty guide even if the vault holds items.
    val media by VaultGraph.browse.allMediaFlow().collectAsState(initial = emptyList())
    // The MutableState object itself is kept so it can be handed to AllPhotosGridItem, letting
    // grid cells change the selection; the delegated var below reads and writes this same state.
    val selectionState = remember { mutableStateOf(setOf<String>()) }
    var selection by selectionState
    // Recomputed on every recomposition, so selection mode lasts exactly as long as at least one
    // id is selected; emptying the set leaves the mode.
    val inSelection = selection.isNotEmpty()

    Scaffold(
        topBar = {
            if (inSelection) {
                // The second argument empties the set, which ends selection mode on the next
                // recomposition.
                TopBar("已选 ${selection.size} 张", { selection = emptySet() })
            } else {
                TopBar("保险箱", settingsAction = {
                    IconButton(onClick = { nav.navigate("settings") }) {
                        LucideIcon(Lucide.settings, Modifier.semantics { contentDescription = "设置" })
                    }
                })
            }
        },
        bottomBar = { BottomNav(nav, current = "all") },
        floatingActionButton = {
            if (!inSelection) {
                FloatingActionButton(
                    onClick = { nav.navigate("import") },
                    containerColor = Tokens.primary,
                ) { LucideIcon(Lucide.plus, Modifier.semantics { contentDescription = "导入" }) }
            }
        },
    ) { padding ->
        if (media.isEmpty()) {
            EmptyVaultGuide(nav, Modifier.fillMaxSize().padding(padding))
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.fillMaxSize().padding(padding).padding(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Built once per grid content pass from the current list, mode and shared
                // selection state, then invoked for each index below.
                val cell = AllPhotosGridItem(media, inSelection, nav, selectionState)
                // Keying by media id keeps each cell's identity when items are added, removed or
                // reordered; duplicate ids in the list would make the lazy grid throw.
                items(media.size, key = { media[it].id }) { index -> cell(index) }
            }
        }
        // 选择模式底部操作
        if (inSelection) {
            // Placed in the same content slot after the grid and filling the padded area with
            // bottom alignment, so the button floats over the grid's lower edge.
            Row(
                Modifier.fillMaxSize().padding(padding).padding(16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Bottom,
            ) {
                Button(
                    onClick = {
                        NavArgs.selectedIds = selection.toList()
                        nav.navigate("batch")
                    },
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Tokens.primary),
                ) { Text("管理 (${selection.size})") }
            }
        }
    }
}

@Composable
fun EmptyVaultGuide(nav: NavController, modifier: Modifier = Modifier) {
    // Centres its children both ways inside the caller's modifier, with 32dp of padding added
    // after it.
    Column(modifier.padding(32.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        LucideIcon(Lucide.camera, tint = Tokens.textSecondary, size = 64)
        Spacer(Modifier.height(16.dp))
        Text("保险箱还是空的", color = Tokens.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        Text(
            "从系统相册导入照片，导入后会被加密保存在本地，系统相册、文件管理器和系统搜索都看不到。",
            color = Tokens.textSecondary,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(24.dp))
        // Uses the same "import" route as the floating action button on the grid screen.
        Button(
            onClick = { nav.navigate("import") },
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Tokens.primary),
        ) {
            LucideIcon(Lucide.plus); Spacer(Modifier.width(6.dp)); Text("导入第一张照片")
        }
    }
}

@Composable
fun BottomNav(nav: NavController, current: String) {
    // Each Triple is icon, label and route; the route is compared with current to pick the
    // highlighted tab, as with "all" from AllPhotosScreen.
    val items = listOf(
        Triple(Lucide.grid, "照片", "all"),
        Triple(Lucide.images, "相册", "albums"),
        Triple(Lucide.search, "搜索", "search"),
        Triple(Lucide.settings, "设置", "settings"),
    )
    Row(
        Modifier.fillMaxWidth().height(56.dp).background(Tokens.surface),
        horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically,
    ) {
        items.forEach { (icon, label, route) ->
            val selected = current == route
            Column(
                Modifier.clickable { if (!selected) nav.navigate(route) { launchSingleTop = true } },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LucideIcon(icon, tint = if (selected) Tokens.primary else Tokens.textSecondary, size = 22)
                Text(label, fontSize = 10.sp,
                    color = if (selected) Tokens.primary else Tokens.textSecondary)
            }
        }
    }
}
