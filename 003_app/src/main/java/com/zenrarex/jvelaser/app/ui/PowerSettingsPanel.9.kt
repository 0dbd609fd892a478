package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.zenrarex.jvelaser.color.Argb
import com.zenrarex.jvelaser.color.forDisplay

@Composable
private fun InnerShellCountCell(
    count: Int,
    modifier: Modifier,
    onCommit: (Int) -> Unit,
) {
    val reclaimed = CheckboxColumnWidth + ColumnGap
    // The measure lambda is remembered so the modifier keeps one instance across recompositions;
    // it captures reclaimed, which depends only on the two width values.
    Row(
        modifier = modifier
            // Widen the cell by the checkbox column and its gap.
            .layout(
                remember<MeasureScope.(Measurable, Constraints) -> MeasureResult> {
                    { measurable, constraints ->
                        val maxWidth = if (constraints.hasBoundedWidth) {
                            // Only a bounded width is widened; an unbounded maxWidth is passed
                            // through unchanged, since adding pixels to it would overflow the Int.
                            constraints.maxWidth + reclaimed.roundToPx()
                        } else {
                            constraints.maxWidth
                        }
                        val placeable = measurable.measure(
                            constraints.copy(maxWidth = maxWidth),
                        )
                        // placeRelative mirrors the origin in right-to-left layouts, so the
                        // widened content stays start-aligned.
                        layout(placeable.width, placeable.height) { placeable.placeRelative(0, 0) }
                    }
                },
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Inner", maxLines = 1)
        Spacer(Modifier.width(4.dp))
        // Negative entries are clamped, so -3 commits as 0.
        DenseIntField(
            value = count,
            onCommit = onCommit,
            modifier = Modifier.width(40.dp),
            coerce = remember { { value: Int -> value.coerceAtLeast(0) } },
        )
        Spacer(Modifier.width(4.dp))
        Text("shells", maxLines = 1)
    }
}

@Composable
private fun LayerNameCell(
    name: String,
    color: Argb,
    modifier: Modifier,
) {
    // The swatch follows the dark theme, and the name's color is taken from that same swatch so
    // the text stays legible.
    val swatch = color.forDisplay(isSystemInDarkTheme())
    Box(
        modifier = modifier
            .background(swatch.toComposeColor(), MaterialTheme.shapes.small)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text = name, color = swatch.legibleContentColor(), maxLines = 1)
    }
}
