/*
 * Shows the vault's albums screen, which switches between an album list and a thumbnail grid using
 * one piece of local state instead of a navigation route. When no album is selected, it lists two
 * built-in entries and the user albums from the DAO, plus a row that inserts a new album. Choosing
 * an entry stores its id. The grid branch turns that id into a media flow and collects it. Back
 * clears the id, and tapping a thumbnail navigates to the detail route.
 */
package com.zensarix.vault.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.zensarix.vault.VaultGraph
import com.zensarix.vault.data.entities.AlbumEntity
import com.zensarix.vault.ui.components.AsyncThumbnail
import com.zensarix.vault.ui.components.TopBar
import com.zensarix.vault.ui.icons.Lucide
import com.zensarix.vault.ui.icons.LucideIcon
import com.zensarix.vault.ui.navigation.Routes
import com.zensarix.vault.ui.theme.Tokens
import kotlinx.coroutines.launch

@Composable
fun AlbumsScreen(nav: NavController) {
    // Starts as an empty list until the DAO flow first emits, so the empty-state text can flash
    // briefly even when albums exist.
    val albums by VaultGraph.dao.observeAlbums().collectAsState(initial = emptyList())
    // Null means list mode. The value "all" or "fav" picks a built-in view, and any other value is
    // a user album id. Albums created on this screen get a "user_" prefix, so their ids never
    // equal the built-in ids.
    var selected by remember { mutableStateOf<String?>(null) }
    // Coroutines launched here are tied to this composition and are cancelled if the screen leaves
    // it.
    val scope = rememberCoroutineScope()

    if (selected == null) {
        Column(Modifier.fillMaxSize().background(Tokens.background)) {
            TopBar(title = "相册")
            // Built-in albums: id, title, icon
            val smartAlbums = listOf(
                Triple("all", "全部", Lucide.grid),
                Triple("fav", "收藏", Lucide.star),
            )
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("智能相册", color = Tokens.textSecondary, fontSize = 14.sp)
                // Destructures each Triple into the id stored in selected, the card title and the
                // icon.
                for ((id, title, icon) in smartAlbums) {
                    AlbumCard(title, icon) { selected = id }
                }
                Text("我的相册", color = Tokens.textSecondary, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                if (albums.isEmpty()) Text("还没有相册", color = Tokens.textSecondary, fontSize = 14.sp)
                for (a in albums) {
                    AlbumCard(a.name, Lucide.images) { selected = a.id }
                }
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // Builds the id from the current epoch milliseconds, so it reads "user_"
                        // followed by that number.
                        val id = "user_${System.currentTimeMillis()}"
                        scope.launch {
                            // Nothing here adds the new album to the list directly; it appears
                            // only when observeAlbums emits again after the insert.
                            VaultGraph.dao.insertAlbum(
                                AlbumEntity(
                                    id,
                                    "新建相册",
                                    null,
                                    "user",
                                    0,
                                )
                            )
                        }
                    }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LucideIcon(Lucide.plus, tint = Tokens.primary, size = 20)
                    Text("新建相册", color = Tokens.primary, fontSize = 14.sp, modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    } else {
        // Picks the source flow from the selection. The non-null assertion holds because this
        // branch runs only when selected is not null. Each new selection starts again from an
        // empty list.
        val items by (when (selected) {
            "all" -> VaultGraph.browse.allMediaFlow()
            "fav" -> VaultGraph.browse.favoritesFlow()
            else -> VaultGraph.browse.byAlbumFlow(selected!!)
        }).collectAsState(initial = emptyList())

        Column(Modifier.fillMaxSize().background(Tokens.background)) {
            // Only the favorites view gets its own title; the all-media view and user albums share
            // the generic one. Back returns to list mode by clearing the selection.
            TopBar(title = if (selected == "fav") "收藏" else "相册", onBack = { selected = null })
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.fillMaxSize().padding(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Keying by media id keeps each cell's identity and thumbnail state stable when
                // the flow emits a reordered or changed list.
                items(items, key = { it.id }) { m ->
                    Box(
                        Modifier
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { nav.navigate(Routes.detail(m.id)) },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        AsyncThumbnail(mediaId = m.id, modifier = Modifier.fillMaxSize())
                    }
                }
            }
        }
    }
}

/**
 * Full-width tappable row with a leading icon, a title and a trailing chevron. Clipping comes
 * before background and clickable so both the fill and the ripple get rounded corners. Padding
 * comes after clickable, so the touch area includes it.
 */
@Composable
private fun AlbumCard(title: String, icon: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Tokens.surface)
            .clickable { onClick() }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LucideIcon(icon, tint = Tokens.primary, size = 22)
        // weight(1f) lets the title take the leftover width, which pushes the chevron to the row's
        // end.
        Text(title, color = Tokens.textPrimary, fontSize = 16.sp, modifier = Modifier.padding(start = 12.dp).weight(1f))
        LucideIcon(Lucide.chevronRight, tint = Tokens.textSecondary, size = 20)
    }
}
