package com.zenrarex.jvelaser.slicing

import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.Layer
import com.zenrarex.jvelaser.model.LineLayer

fun sliceLayer(layer: Layer, focusSizeMm: Double, outlineOnly: Boolean = false): List<SlicedLine> {
    // Disabled layers yield nothing, even in outline mode, because this check runs first.
    if (!layer.enabled) return emptyList()
    if (outlineOnly) return sliceLayerOutline(layer, focusSizeMm)
    // This when must be exhaustive, so a new Layer subtype needs its own branch.
    return when (layer) {
        is LineLayer -> sliceLineLayer(layer)
        is FillLayer -> sliceFillLayer(layer, focusSizeMm)
    }
}

private fun sliceLineLayer(layer: LineLayer): List<SlicedLine> {
    return layer.paths.map { SlicedLine(it, layer.settings) }
}
