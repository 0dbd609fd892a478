package com.zenrarex.jvelaser.app.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.Layer

/** Sets the etch shell power of layer [index]. */
private fun etchShellRowPower(state: AppState, index: Int, newPower: Int) {
    state.updateLayer(index) { etchShellRowPowerLayer(newPower, it) }
}

/** Sets the inner-shell row count of fill layer [index]. */
private fun innerShellRowCount(state: AppState, index: Int, newCount: Int) {
    state.updateLayer(index) { innerShellRowCountLayer(newCount, it) }
}

private fun innerShellRowCountLayer(newCount: Int, layer: Layer): Layer {
    // Throws ClassCastException unless the layer at this index is a FillLayer.
    layer as FillLayer
    return layer.copy(innerShellRowCount = newCount)
}

/** Sets the inner-shell row speed of fill layer [index]. */
private fun innerShellRowSpeed(state: AppState, index: Int, newSpeed: Double) {
    state.updateLayer(index) { innerShellRowSpeedLayer(newSpeed, it) }
}

private fun innerShellRowSpeedLayer(newSpeed: Double, layer: Layer): Layer {
    layer as FillLayer
    val irs = layer.innerShellSettings
    // Copies the nested settings so the other inner-shell fields keep their values.
    return layer.copy(innerShellSettings = irs.copy(speedMmPerSec = newSpeed))
}

/** Sets the inner-shell row passes of fill layer [index]. */
private fun innerShellRowPasses(state: AppState, index: Int, newPasses: Int) {
    state.updateLayer(index) { innerShellRowPassesLayer(newPasses, it) }
}

private fun innerShellRowPassesLayer(newPasses: Int, layer: Layer): Layer {
    layer as FillLayer
    val irs = layer.innerShellSettings
    return layer.copy(innerShellSettings = irs.copy(passes = newPasses))
}

/** Sets the inner-shell row power of fill layer [index]. */
private fun innerShellRowPower(state: AppState, index: Int, newPower: Int) {
    state.updateLayer(index) { innerShellRowPowerLayer(newPower, it) }
}

private fun innerShellRowPowerLayer(newPower: Int, layer: Layer): Layer {
    layer as FillLayer
    val irs = layer.innerShellSettings
    return layer.copy(innerShellSettings = irs.copy(powerPercent = newPower))
}

/**
 * Measures the content [reclaimed] wider than the incoming maximum width while reporting
 * the original width, and places it shifted left by the same amount.
 */
private fun Modifier.widenToFillRemaining(reclaimed: Dp): Modifier =
    layout { measurable, constraints ->
        val extraPx = reclaimed.roundToPx()
        // Widens only the maximum. With reclaimed 8.dp at density 2, extraPx is 16, so content may
        // measure up to 316 px inside a 300 px slot.
        val widened = measurable.measure(
            constraints.copy(maxWidth = constraints.maxWidth + extraPx),
        )
        // Reports the incoming maximum width, not the widened one, so the parent lays out siblings
        // as if nothing grew. The extra pixels overflow this slot.
        layout(constraints.maxWidth, widened.height) {
            // Shifts by the widened amount so the extra width sits before the start edge.
            // placeRelative mirrors the offset in right-to-left layouts.
            widened.placeRelative(-extraPx, 0)
        }
    }

/** Non-negative value clamp for the shell-count cells. */
private fun Int.coerceAtLeastZero(): Int = if (this < 0) 0 else this

/** Lower-bound clamp for the decimal property cells. */
private fun Double.coerceAtLeastValue(min: Double): Double = if (this < min) min else this

/** Bounded clamp for the integer property cells. */
private fun Int.coerceInRange(minValue: Int, maxValue: Int): Int = coerceIn(minValue, maxValue)
