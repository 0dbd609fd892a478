package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.model.FillDirection
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.Layer

/**
 * Width of the fill-direction indicator cell at the start of a row.
 */
private val CheckboxColumnWidth: Dp = 15.dp
private val ColumnGap: Dp = 5.dp

@Composable
private fun ShellRow(state: AppState, index: Int, layer: FillLayer) {
    val countEnabled = layer.shellCount > 0
    // Speed and power need both a shell count and at least one pass.
    val paramsEnabled = countEnabled && layer.shellSettings.passes > 0
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(ColumnGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fill-direction indicator cell.
        FillDirectionGlyphCell(layer.fillDirection, Modifier.width(CheckboxColumnWidth)) {
            state.updateLayer(index) { it.copy(fillDirection = it.fillDirection.toggledOutward()) }
        }
        ShellCountCell(layer.shellCount, Modifier.weight(7f)) { count ->
            state.updateLayer(index) {
                // A speed of zero or below falls back to 10.0, so re-enabling from 0.0 gives 10.0
                // rather than a stalled speed.
                val natural = it.shellSettings.speedMmPerSec.takeIf { v -> v > 0.0 } ?: 10.0
                // Count 0 zeroes passes, which hides speed and power. A nonzero count brings back
                // at least one pass and 50% power when those were unset, so the row becomes usable
                // again. Clearing shellCountIsDefault marks the count as user-chosen.
                it.copy(shellCount = count, shellCountIsDefault = false, shellSettings = if (count == 0) {
                    it.shellSettings.copy(passes = 0)
                } else {
                    it.shellSettings.copy(
                        speedMmPerSec = natural,
                        passes = if (it.shellSettings.passes > 0) it.shellSettings.passes else 1,
                        powerPercent = if (it.shellSettings.powerPercent > 0) it.shellSettings.powerPercent else 50
                    )
                })
            }
        }
        DoubleCell(layer.shellSettings.speedMmPerSec, 0.01, paramsEnabled, Modifier.weight(6f), visible = paramsEnabled) { value ->
            state.updateLayer(index) { it.copy(shellSettings = it.shellSettings.copy(speedMmPerSec = value)) }
        }
        // Passes may drop to 0 while the count stays set, which hides speed and power.
        IntCell(layer.shellSettings.passes, minValue = 0, enabled = countEnabled, modifier = Modifier.weight(4f), visible = countEnabled) { value ->
            state.updateLayer(index) { it.copy(shellSettings = it.shellSettings.copy(passes = value)) }
        }
        // Power is kept within 1 to 100 percent.
        IntCell(layer.shellSettings.powerPercent, minValue = 1, enabled = paramsEnabled, modifier = Modifier.weight(5f), maxValue = 100, visible = paramsEnabled) { value ->
            state.updateLayer(index) { it.copy(shellSettings = it.shellSettings.copy(powerPercent = value)) }
        }
    }
}
