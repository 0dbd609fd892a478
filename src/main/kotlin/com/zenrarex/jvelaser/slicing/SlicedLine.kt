/*
 * Pairs each output path with the pass settings it is burnt with, and slices one layer. A disabled
 * layer gives nothing, and outline mode traces the layer's silhouette. Line layers keep their own
 * paths unchanged, and fill layers are hatched using the focus size.
 */
package com.zenrarex.jvelaser.slicing

import clipper2.core.PathD

import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.Layer
import com.zenrarex.jvelaser.model.LineLayer
import com.zenrarex.jvelaser.model.PassSettings

/**
 * One stroke of cleaned 2D geometry together with the pass settings
 * it is burnt with.
 */
data class SlicedLine(
  val path: PathD,
  val settings: PassSettings,
)

fun sliceLayer(layer: Layer, focusSizeMm: Double, outlineOnly: Boolean = false): List<SlicedLine> {
    if (!layer.enabled) return emptyList()
    if (outlineOnly) return sliceLayerOutline(layer, focusSizeMm)
    return when (layer) {
        is LineLayer -> sliceLineLayer(layer)
        is FillLayer -> sliceFillLayer(layer, focusSizeMm)
    }
}

private fun sliceLineLayer(layer: LineLayer): List<SlicedLine> {
    return layer.paths.map { SlicedLine(it, layer.settings) }
}
