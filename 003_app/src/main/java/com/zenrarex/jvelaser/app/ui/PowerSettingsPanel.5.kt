package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.model.FillLayer

// ── Fill layer row ────────────────────────────────────────────────────────────

/** Fixed width for the Use checkbox column. */
private val CheckboxColumnWidth = 24.dp

/** Gap between the columns of a fill-layer row. */
private val ColumnGap = 4.dp

/**
 * Each edit goes through updateFillLayer(index) with a copied layer, so this row keeps no local
 * state.
 */
@Composable
private fun FillLayerRow(state: AppState, index: Int, layer: FillLayer) {
    // The Speed/Power cells only mean anything for a layer that actually burns, so
    // they hide when the layer is off (Use unchecked) or when there are no passes.
    val fieldsVisible = layer.enabled
    // Passes keys off fieldsVisible, not burningFieldsVisible, so a layer set to 0 passes can
    // still have its count raised. Gating it on the passes check too would hide the only field
    // that can bring it back.
    val burningFieldsVisible = fieldsVisible && layer.settings.passes > 0
    // The 7:6:4:5 weights split what is left after the fixed checkbox and four 4dp gaps. For
    // example, a 260dp row leaves 220dp, giving Name 70, Speed 60, Passes 40 and Power 50.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(ColumnGap),
        verticalAlignment     = Alignment.CenterVertically
    ) {
        // Use checkbox: toggles whether the layer is enabled.
        Checkbox(
            checked         = layer.enabled,
            onCheckedChange = { checked ->
                state.updateFillLayer(index) { it.copy(enabled = checked) }
            },
            modifier        = Modifier.width(CheckboxColumnWidth)
        )
        // Name
        LayerNameCell(layer.name, layer.color, Modifier.weight(7f))
        // Speed
        DoubleCell(layer.settings.speedMmPerSec, minValue = 0.01, enabled = burningFieldsVisible,
            visible = burningFieldsVisible, modifier = Modifier.weight(6f)) { v ->
            state.updateFillLayer(index) { it.copy(settings = it.settings.copy(speedMmPerSec = v)) }
        }
        // Passes
        IntCell(layer.settings.passes, minValue = 0, enabled = fieldsVisible,
            visible = fieldsVisible, modifier = Modifier.weight(4f)) { v ->
            state.updateFillLayer(index) { it.copy(settings = it.settings.copy(passes = v)) }
        }
        // Power
        IntCell(layer.settings.powerPercent, minValue = 1, maxValue = 100, enabled = burningFieldsVisible,
            visible = burningFieldsVisible, modifier = Modifier.weight(5f)) { v ->
            state.updateFillLayer(index) { it.copy(settings = it.settings.copy(powerPercent = v)) }
        }
    }
}
