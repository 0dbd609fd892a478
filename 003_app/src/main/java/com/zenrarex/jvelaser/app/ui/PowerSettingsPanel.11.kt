package com.zenrarex.jvelaser.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color

import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.color.Argb
import com.zenrarex.jvelaser.model.FillDirection

/**
 * This order is the sequence next() steps through, wrapping from the last entry back to the first.
 */
private val FILL_DIRECTION_CYCLE =
    listOf(
        FillDirection.HORIZONTAL,
        FillDirection.VERTICAL,
        FillDirection.DIAGONAL_FORWARD,
        FillDirection.DIAGONAL_BACKWARD,
    )

/**
 * Compact numeric cell for the power settings rows. [visible] fades the cell in or out; a hidden
 * cell keeps its place in the row.
 */
@Composable
private fun DoubleCell(
    value: Double,
    minValue: Double,
    enabled: Boolean,
    modifier: Modifier,
    visible: Boolean = true,
    onCommit: (Double) -> Unit,
) {
    val alpha = cellAlpha(visible)
    DenseNumberField(
        value = value,
        onCommit = onCommit,
        modifier = modifier.alpha(alpha),
        enabled = enabled,
        false,
        setFocus = remember { ::DoubleCellFocusHandler },
        clamp = remember(minValue) { { v -> clampedAtLeast(minValue, v) } },
    )
}

@Composable
private fun IntCell(
    value: Int,
    minValue: Int,
    enabled: Boolean,
    modifier: Modifier,
    maxValue: Int = Int.MAX_VALUE,
    visible: Boolean = true,
    onCommit: (Int) -> Unit,
) {
    val alpha = cellAlpha(visible)
    DenseIntField(
        value = value,
        onCommit = onCommit,
        modifier = modifier.alpha(alpha),
        enabled = enabled,
        false,
        clamp = remember(minValue, maxValue) { { v -> clampedInt(minValue, maxValue, v) } },
    )
}

@Composable
private fun cellAlpha(visible: Boolean): Float {
    val alpha by animateFloatAsState(if (visible) 1f else 0f, tween(150))
    return alpha
}

private fun FillDirection.glyph(): String =
    when (this) {
        FillDirection.HORIZONTAL -> "▤"
        FillDirection.VERTICAL -> "▥"
        FillDirection.DIAGONAL_FORWARD -> "▨"
        FillDirection.DIAGONAL_BACKWARD -> "▧"
    }

private fun FillDirection.next(): FillDirection {
    val index = FILL_DIRECTION_CYCLE.indexOf(this)
    // An index of -1 (a direction absent from the cycle) yields 0, so it restarts at HORIZONTAL;
    // DIAGONAL_BACKWARD at index 3 also wraps, since (3 + 1) % 4 = 0.
    return FILL_DIRECTION_CYCLE[(index + 1) % FILL_DIRECTION_CYCLE.size]
}

/**
 * The Argb alpha is not carried over, so the result is always opaque.
 */
private fun Argb.toComposeColor(): Color =
    Color(
        red = r / 255f,
        green = g / 255f,
        blue = b / 255f,
    )

/**
 * Black or white — whichever reads best against [this] color. Perceived luminance uses the BT.601
 * weights, with a cutoff of 0.6.
 */
private fun Argb.legibleContentColor(): Color {
    // Pure yellow gives (0.299·255 + 0.587·255) / 255 ≈ 0.886, so black content; pure blue gives
    // 0.114, so white. Exactly 0.6 picks white.
    val luminance =
        (0.299 * r + 0.587 * g + 0.114 * b) / 255.0
    return if (luminance > 0.6) Color.Black else Color.White
}

private fun AppState.setSpeed(newValue: Double) = updateOutlineSettings { it.copy(speed = newValue) }

private fun AppState.setPasses(newValue: Int) = updateOutlineSettings { it.copy(passes = newValue) }

private fun AppState.setRepeats(newValue: Int) =
    updateOutlineSettings { it.copy(repeats = newValue) }

private fun clampedAtLeast(minValue: Double, value: Double): Double = value.coerceAtLeast(minValue)

/**
 * coerceIn throws if minValue exceeds maxValue, so the bounds must stay ordered.
 */
private fun clampedInt(minValue: Int, maxValue: Int, value: Int): Int =
    value.coerceIn(minValue, maxValue)
