package com.zenrarex.jvelaser.io.svg

import com.zenrarex.jvelaser.model.Layer

/**
 * The result of reading an SVG into layers.
 *
 * @property layers the [Layer]s built from the painted elements of the SVG.
 */
data class SvgImportResult(
    val layers: List<Layer>,
)
