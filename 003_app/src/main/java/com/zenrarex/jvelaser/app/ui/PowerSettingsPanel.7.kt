package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.model.FillLayer

// Row that edits the inner etch shells of a fill layer.
@Composable
private fun EtchShellRow(
    state: AppState,
    index: Int,
    layer: FillLayer,
) {
    val fieldsEnabled = layer.innerShellCount > 0
    // Speed and power apply only when there are shells and at least one pass; otherwise their
    // cells are hidden and disabled.
    val powerEnabled = fieldsEnabled && layer.innerShellSettings.passes > 0
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(ColumnGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FillDirectionGlyphCell(
            direction = layer.fillDirection,
            modifier = Modifier.width(CheckboxColumnWidth),
            onClick = { state.updateLayer(index) { it.withFillDirection(it.fillDirection.next()) } },
        )
        // Always shown, so a zero count can be raised again to re-enable the other cells.
        ShellCountCell(
            count = layer.innerShellCount,
            modifier = Modifier.weight(7f),
            onCommit = { newCount -> state.updateShellCount(index, newCount) },
        )
        // Speed must stay positive, at least 0.01.
        DoubleCell(
            value = layer.innerShellSettings.speedMmPerSec,
            minValue = 0.01,
            enabled = powerEnabled,
            modifier = Modifier.weight(6f),
            visible = powerEnabled,
            onCommit = { newSpeed -> state.updateShellSpeed(index, newSpeed) },
        )
        // Passes stay editable at zero so the speed and power cells can be brought back, and a
        // minimum of 0 lets the user hide them.
        IntCell(
            value = layer.innerShellSettings.passes,
            minValue = 0,
            enabled = fieldsEnabled,
            modifier = Modifier.weight(4f),
            visible = fieldsEnabled,
            onCommit = { newPasses -> state.updateShellPasses(index, newPasses) },
        )
        // Power is kept within 1 to 100 percent.
        IntCell(
            value = layer.innerShellSettings.powerPercent,
            minValue = 1,
            enabled = powerEnabled,
            maxValue = 100,
            modifier = Modifier.weight(5f),
            visible = powerEnabled,
            onCommit = { newPower -> state.updateShellPower(index, newPower) },
        )
    }
}
