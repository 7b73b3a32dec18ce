/*
 * Shows one media item's thumbnail. produceState begins at null and loads the bitmap through the
 * browse service in a coroutine. The composable draws the bitmap cropped to the modifier's bounds
 * once it arrives; until then, or if loading fails, it draws a box in the border color with an
 * image icon.
 */
package com.zensarix.vault.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.zensarix.vault.VaultGraph
import com.zensarix.vault.ui.icons.Lucide
import com.zensarix.vault.ui.icons.LucideIcon
import com.zensarix.vault.ui.theme.Tokens

/** A media item's thumbnail, decrypted off the main thread; a plain placeholder until then or without one. */
@Composable
fun AsyncThumbnail(mediaId: String, modifier: Modifier = Modifier) {
    // mediaId is a key, so giving the composable a different id starts a new load.
    val bitmap by produceState<Bitmap?>(null, mediaId) {
        // runCatching turns any exception from getThumbnail into null, which keeps the placeholder
        // showing.
        value = runCatching { VaultGraph.browse.getThumbnail(mediaId) }.getOrNull()
    }
    // A local val lets the null check smart-cast; a delegated property can't be smart-cast.
    val bmp = bitmap
    if (bmp != null) {
        Image(
            bmp.asImageBitmap(),
            contentDescription = "缩略图",
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(modifier.background(Tokens.border).semantics { contentDescription = "无缩略图" }, contentAlignment = Alignment.Center) {
            LucideIcon(Lucide.image, tint = Tokens.textSecondary)
        }
    }
}
