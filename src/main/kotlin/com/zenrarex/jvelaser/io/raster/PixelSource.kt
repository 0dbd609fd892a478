package com.zenrarex.jvelaser.io.raster

import com.zenrarex.jvelaser.color.Argb

// Read access to a grid of ARGB pixels, so color partitioning and layer building don't depend on
// java.awt.image.BufferedImage directly.
interface PixelSource {
    val width: Int
    val height: Int

    /**
     * Callers pass x in 0 until width and y in 0 until height.
     */
    fun argbAt(
        x: Int,
        y: Int,
    ): Argb
}
