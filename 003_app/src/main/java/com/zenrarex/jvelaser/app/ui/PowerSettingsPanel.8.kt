package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.model.FillLayer

// Row that edits the inner shell settings of a single fill layer.
// Speed and power only apply when there are shells and at least one pass.
@Composable
private fun InnerShellRow(state: AppState, index: Int, layer: FillLayer) {
    val fieldsEnabled = layer.innerShellCount > 0
    val burningFieldsEnabled = fieldsEnabled && layer.innerShellSettings.passes > 0
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(ColumnGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leaves the checkbox column empty so the weighted cells below share only the remaining
        // width.
        Spacer(Modifier.width(CheckboxColumnWidth))
        // Each commit lambda is remembered per state and index only; the new value comes in as its
        // argument, so edits to the layer don't rebuild it.
        InnerShellCountCell(
            count = layer.innerShellCount,
            modifier = Modifier.weight(7f),
            onCommit = remember(state, index) {
                { newCount -> commitInnerShellCount(state, index, newCount) }
            },
        )
        // Speed must be at least 0.01, so it stays above zero.
        DoubleCell(
            value = layer.innerShellSettings.speedMmPerSec,
            minValue = 0.01,
            enabled = burningFieldsEnabled,
            modifier = Modifier.weight(6f),
            visible = burningFieldsEnabled,
            onCommit = remember(state, index) {
                { newSpeed -> commitInnerShellSpeed(state, index, newSpeed) }
            },
        )
        // Passes may be 0 and stays shown while there are shells, so raising it from 0 brings
        // speed and power back.
        IntCell(
            value = layer.innerShellSettings.passes,
            minValue = 0,
            enabled = fieldsEnabled,
            modifier = Modifier.weight(4f),
            visible = fieldsEnabled,
            onCommit = remember(state, index) {
                { newPasses -> commitInnerShellPasses(state, index, newPasses) }
            },
        )
        // Power is held between 1 and 100 percent.
        IntCell(
            value = layer.innerShellSettings.powerPercent,
            minValue = 1,
            enabled = burningFieldsEnabled,
            modifier = Modifier.weight(5f),
            maxValue = 100,
            visible = burningFieldsEnabled,
            onCommit = remember(state, index) {
                { newPower -> commitInnerShellPower(state, index, newPower) }
            },
        )
    }
}
