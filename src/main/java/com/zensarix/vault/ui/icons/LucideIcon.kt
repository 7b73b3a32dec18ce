/*
 * Strokes one path-data string as an icon on a square Canvas of size dp, caching the parsed path
 * per string and scaling its 24-unit geometry to the canvas width inside a save/restore pair.
 */
package com.zensarix.vault.ui.icons

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

import com.zensarix.vault.ui.theme.Tokens

/** Lucide 风格图标渲染：SVG path → 24 网格描边。 */
@Composable
fun LucideIcon(
    path: String,
    modifier: Modifier = Modifier,
    tint: Color = Tokens.textPrimary,
    size: Int = 24,
) {
    // Keyed on path alone, so changing tint or size redraws without parsing the string again.
    val composePath = remember(path) { PathParser().parsePathString(path).toPath() }
    Canvas(modifier = modifier.size(size.dp)) {
        // For example, size 24 on a density-2 screen gives 48 px and a factor of 2; the 2-unit
        // stroke width is scaled too, so it draws 4 px wide.
        val factor = this.size.width / 24f
        val saved = drawContext.size
        drawContext.canvas.save()
        try {
            drawContext.transform.scale(factor, factor, Offset.Zero)
            drawPath(
                path = composePath,
                color = tint,
                style = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        } finally {
            drawContext.canvas.restore()
            // Puts back the draw size captured before scaling.
            drawContext.size = saved
        }
    }
}
