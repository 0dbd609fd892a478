package com.zenrarex.jvelaser.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.Layer
import com.zenrarex.jvelaser.slicing.fillAreaHasHoles

@Composable
private fun AnimatedVisibilityScope.LayerTableEntry(layer: Layer, state: AppState, index: Int) {
    // The cast throws ClassCastException for any layer that is not a FillLayer, so only fill
    // layers may be passed to this entry.
    layer as FillLayer
    Column {
        // Etch layers show only the etch row. Other layers show the shell row, plus the inner row
        // when the area has holes. The hole check is cached by area, so speed or power edits do
        // not rerun it.
        if (layer.isEtchLayer) {
            EtchShellRow(state, index, layer)
        } else {
            ShellRow(state, index, layer)
            // Inner shell row only when the fill region has holes.
            val hasHoles = remember(layer.area) { fillAreaHasHoles(layer.area) }
            if (hasHoles) InnerShellRow(state, index, layer)
        }
    }
}

private fun onLineLayerToggled(state: AppState, index: Int, checked: Boolean) {
    state.toggleLayerEnabled(index)
}

private fun onLineSpeedChanged(state: AppState, index: Int, newSpeed: Double) {
    // Replaces only the speed in the settings of the layer at index. The cast throws if that layer
    // is not a LineLayer. The value is stored without any range check.
    state.updateLayer(index) { l ->
        (l as com.zenrarex.jvelaser.model.LineLayer).copy(settings = l.settings.copy(speed = newSpeed))
    }
}

private fun onLinePassesChanged(state: AppState, index: Int, newPasses: Int) {
    state.updateLayer(index) { l ->
        (l as com.zenrarex.jvelaser.model.LineLayer).copy(settings = l.settings.copy(passes = newPasses))
    }
}

private fun onLinePowerChanged(state: AppState, index: Int, newPower: Int) {
    state.updateLayer(index) { l ->
        (l as com.zenrarex.jvelaser.model.LineLayer).copy(settings = l.settings.copy(power = newPower))
    }
}

private fun onFillLayerToggled(state: AppState, index: Int, checked: Boolean) {
    state.toggleLayerEnabled(index)
}

private fun onFillSpeedChanged(state: AppState, index: Int, newSpeed: Double) {
    state.updateLayer(index) { l ->
        (l as com.zenrarex.jvelaser.model.FillLayer).copy(settings = l.settings.copy(speed = newSpeed))
    }
}

private fun onFillPassesChanged(state: AppState, index: Int, newPasses: Int) {
    state.updateLayer(index) { l ->
        (l as com.zenrarex.jvelaser.model.FillLayer).copy(settings = l.settings.copy(passes = newPasses))
    }
}

private fun onFillPowerChanged(state: AppState, index: Int, newPower: Int) {
    state.updateLayer(index) { l ->
        (l as com.zenrarex.jvelaser.model.FillLayer).copy(settings = l.settings.copy(power = newPower))
    }
}

/**
 * Steps fillDirection to the value after it from next(). The etch variant below writes the same
 * field.
 */
private fun advanceShellDirection(layer: Layer): Layer =
    (layer as FillLayer).copy(fillDirection = next(layer.fillDirection))

/**
 * The count is stored as given; any bounds must be enforced by the caller.
 */
private fun onShellCountChanged(state: AppState, index: Int, newCount: Int) {
    state.updateLayer(index) { l ->
        (l as com.zenrarex.jvelaser.model.FillLayer).copy(shellCount = newCount)
    }
}

private fun onShellSpeedChanged(state: AppState, index: Int, newSpeed: Double) {
    state.updateLayer(index) { l ->
        (l as com.zenrarex.jvelaser.model.FillLayer).copy(shellSettings = l.shellSettings.copy(speed = newSpeed))
    }
}

private fun onShellPassesChanged(state: AppState, index: Int, newPasses: Int) {
    state.updateLayer(index) { l ->
        (l as com.zenrarex.jvelaser.model.FillLayer).copy(shellSettings = l.shellSettings.copy(passes = newPasses))
    }
}

private fun onShellPowerChanged(state: AppState, index: Int, newPower: Int) {
    state.updateLayer(index) { l ->
        (l as com.zenrarex.jvelaser.model.FillLayer).copy(shellSettings = l.shellSettings.copy(power = newPower))
    }
}

private fun advanceEtchDirection(layer: Layer): Layer =
    (layer as FillLayer).copy(fillDirection = next(layer.fillDirection))

/**
 * The etch count is written to innerCount.
 */
private fun onEtchCountChanged(state: AppState, index: Int, newCount: Int) {
    state.updateLayer(index) { l ->
        (l as com.zenrarex.jvelaser.model.FillLayer).copy(innerCount = newCount)
    }
}

private fun onInnerSpeedChanged(state: AppState, index: Int, newSpeed: Double) {
    state.updateLayer(index) { l ->
        (l as com.zenrarex.jvelaser.model.FillLayer).copy(innerShellSettings = l.innerShellSettings.copy(speed = newSpeed))
    }
}

private fun onInnerPassesChanged(state: AppState, index: Int, newPasses: Int) {
    state.updateLayer(index) { l ->
        (l as com.zenrarex.jvelaser.model.FillLayer).copy(innerShellSettings = l.innerShellSettings.copy(passes = newPasses))
    }
}

private fun onInnerPowerChanged(state: AppState, index: Int, newPower: Int) {
    state.updateLayer(index) { l ->
        (l as com.zenrarex.jvelaser.model.FillLayer).copy(innerShellSettings = l.innerShellSettings.copy(power = newPower))
    }
}
