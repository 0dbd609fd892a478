package com.zenrarex.jvelaser.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import com.zenrarex.jvelaser.color.Argb

/**
 * Compose [Path]s grouped by material color, plus the [junctions] where strokes
 * meet, the stroke width in pixels and the cutoff marker rectangle, if any.
 */
internal class PreviewGeometry(
    val pathsByColor: List<Pair<Argb, Path>>,
    val junctions: List<Junction>,
    val strokeWidthPx: Float,
    val cutoffRect: Pair<Offset, Size>?,
)
