/*
 * Draws one square cell of a media grid and turns its taps into selection changes or navigation.
 * The class holds the item list, the selection-mode flag, the navigator and the shared set of
 * selected ids. Invoking it with an index draws that item's thumbnail, a play badge for video MIME
 * types, and a tint plus check icon when its id is in the set. Both tap handlers come from
 * allPhotosItemClick, which either writes a new set into the shared state or opens the item's
 * detail route.
 */
package com.zensarix.vault.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.zensarix.vault.data.entities.MediaEntity
import com.zensarix.vault.ui.components.AsyncThumbnail
import com.zensarix.vault.ui.icons.Lucide
import com.zensarix.vault.ui.icons.LucideIcon
import com.zensarix.vault.ui.navigation.Routes
import com.zensarix.vault.ui.theme.Tokens

internal class AllPhotosGridItem(
    private val items: List<MediaEntity>,
    private val inSelection: Boolean,
    private val nav: NavController,
    private val selection: MutableState<Set<String>>,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(index: Int) {
        // The index must lie within items, since a list lookup out of range throws.
        val item = items[index]
        val isSelected = selection.value.contains(item.id)
        val cellModifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .then(
                if (isSelected) Modifier.border(2.dp, Tokens.primary, RoundedCornerShape(12.dp)) else Modifier,
            )
        // The selection state object is not a key: the lambda reads selection.value when it runs.
        // Because isSelected is a key, the add-or-remove choice is rebuilt whenever membership
        // changes.
        val onClick = remember(inSelection, isSelected, item, nav) {
            allPhotosItemClick(inSelection, isSelected, item, nav, selection)
        }
        // A long press toggles the item in any mode, and it is the only way into selection mode.
        val onLongClick = remember(isSelected, item, nav) {
            // Passing true forces the toggle branch, so a long press never navigates, and
            // inSelection is left out of the keys.
            allPhotosItemClick(true, isSelected, item, nav, selection)
        }
        Box(modifier = cellModifier.combinedClickable(onLongClick = onLongClick, onClick = onClick)) {
            AsyncThumbnail(item.id, Modifier.fillMaxSize())
            // The play badge sits at the bottom, so the check icon of a selected video doesn't
            // cover it.
            if (item.mime.startsWith("video/")) {
                Box(Modifier.align(Alignment.BottomEnd).padding(4.dp).semantics { contentDescription = "视频" }) {
                    LucideIcon(Lucide.play, tint = Tokens.textPrimary, size = 16)
                }
            }
            if (isSelected) {
                // Box draws later children above earlier ones, so this tint covers the thumbnail
                // and badge, and the check icon drawn next stays visible.
                Box(modifier = Modifier.fillMaxSize().background(Tokens.selectionBg))
                Box(modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).semantics { contentDescription = "已选中" }) {
                    LucideIcon(Lucide.checkSquare, tint = Tokens.primary, size = 20)
                }
            }
        }
    }
}

/** A grid cell's tap: toggles the item while selecting, else opens its detail. */
private fun allPhotosItemClick(
    inSelection: Boolean,
    isSelected: Boolean,
    item: MediaEntity,
    nav: NavController,
    selection: MutableState<Set<String>>,
): () -> Unit = {
    if (inSelection) {
        // Set minus and plus return new sets, so the state gets a fresh value. For example, with
        // {"a"} and unselected "b", the result is {"a", "b"}.
        selection.value =
            if (isSelected) selection.value - item.id else selection.value + item.id
    } else {
        nav.navigate(Routes.detail(item.id))
    }
}
