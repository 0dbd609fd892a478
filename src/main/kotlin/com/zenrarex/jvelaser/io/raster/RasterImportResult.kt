package com.zenrarex.jvelaser.io.raster

import com.zenrarex.jvelaser.model.LineLayer

// The result of one raster import: the source image itself plus the generated layers.
data class RasterImportResult(
    val image: RasterImage,
    val layers: List<LineLayer>,
)
