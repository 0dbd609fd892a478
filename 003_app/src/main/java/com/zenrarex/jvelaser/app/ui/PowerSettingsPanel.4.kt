package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.model.LineLayer

@Composable
private fun HeaderCell(text: String, modifier: Modifier, unit: String? = null) {
    Text(
        text = labelWithUnit(text, unit),
        modifier = modifier,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

@Composable
private fun LineLayerRow(state: AppState, index: Int, layer: LineLayer) {
    val cellsVisible = layer.enabled
    // Speed and power only matter when the layer is enabled and actually burns (passes > 0).
    val powerSettingsEnabled = cellsVisible && layer.settings.passes > 0
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ColumnGap),
    ) {
        // The checkbox is never hidden, so a disabled layer can always be re-enabled.
        Checkbox(
            checked = layer.enabled,
            onCheckedChange = { setLayerEnabled(state, index, it) },
            modifier = Modifier.width(CheckboxColumnWidth),
        )
        // After the fixed checkbox width, the remaining row width is split 7:6:4:5 between name,
        // speed, passes and power.
        LayerNameCell(layer.name, layer.color, Modifier.weight(7f))
        DoubleCell(
            value = layer.settings.speedMmPerSec,
            minValue = 0.01,
            enabled = powerSettingsEnabled,
            modifier = Modifier.weight(6f),
            visible = powerSettingsEnabled,
        ) { setLayerSpeed(state, index, it) }
        // Passes stays editable on any enabled layer, even at 0, so burning can be switched back
        // on; speed and power hide while passes is 0.
        IntCell(
            value = layer.settings.passes,
            minValue = 0,
            enabled = cellsVisible,
            modifier = Modifier.weight(4f),
            visible = cellsVisible,
        ) { setLayerPasses(state, index, it) }
        // Power runs 1 to 100 percent; turning the burn off is done with passes = 0, not power 0.
        IntCell(
            value = layer.settings.powerPercent,
            minValue = 1,
            maxValue = 100,
            enabled = powerSettingsEnabled,
            modifier = Modifier.weight(5f),
            visible = powerSettingsEnabled,
        ) { setLayerPower(state, index, it) }
    }
}
