/*
 * Searches the vault as the user types. The text field writes the query state, and a
 * LaunchedEffect keyed on that state asks the search service for matches. The results fill a
 * four-column grid of square thumbnails, and tapping one opens its detail route. A not-found line
 * appears for a non-blank query with no hits, and the shared bottom navigation sits below.
 */
package com.zensarix.vault.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.zensarix.vault.VaultGraph
import com.zensarix.vault.data.entities.MediaEntity
import com.zensarix.vault.ui.components.AsyncThumbnail
import com.zensarix.vault.ui.components.TopBar
import com.zensarix.vault.ui.icons.Lucide
import com.zensarix.vault.ui.icons.LucideIcon
import com.zensarix.vault.ui.navigation.Routes
import com.zensarix.vault.ui.theme.Tokens

/** 按名称或标签搜索。 */
@Composable
fun SearchScreen(nav: NavController) {
    // Both states use remember, not rememberSaveable, so they start empty whenever the screen is
    // composed anew.
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<MediaEntity>()) }
    // Runs again on every keystroke; a new query cancels the previous search.
    LaunchedEffect(query) { results = VaultGraph.search.search(query) }

    Column(Modifier.fillMaxSize().background(Tokens.background)) {
        TopBar("搜索")
        TextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            placeholder = { Text("搜索名称或标签", color = Tokens.textSecondary) },
            leadingIcon = { LucideIcon(Lucide.search, tint = Tokens.textSecondary, size = 20) },
            singleLine = true,
            colors = textFieldColors(),
        )
        // weight(1f) gives this box the height between the field and BottomNav, so the nav bar
        // stays at the bottom.
        Box(Modifier.weight(1f)) {
            // The check reads results from the last search that finished, so it reflects the
            // previous query until the new search returns. The text and the grid share the Box, so
            // the message draws over the empty grid.
            if (query.isNotBlank() && results.isEmpty()) {
                Text("没有找到匹配的照片", Modifier.padding(16.dp), color = Tokens.textSecondary, fontSize = 14.sp)
            }
            // Fixed(4) makes four equal columns, and the aspectRatio(1f) below makes each cell
            // square.
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.fillMaxSize().padding(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Cells are keyed by media id, so a cell keeps its loaded thumbnail when the
                // result list changes order or content.
                items(results, key = { it.id }) { m ->
                    AsyncThumbnail(
                        m.id,
                        Modifier
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(4.dp))
                            .clickable { nav.navigate(Routes.detail(m.id)) },
                    )
                }
            }
        }
        // current marks the search tab as the selected one in the bottom bar.
        BottomNav(nav, current = "search")
    }
}
