/*
 * Adapts a BufferedImage to PixelSource, reading its size and pixels from the image on every call.
 */
package com.zenrarex.jvelaser.io.raster

import com.zenrarex.jvelaser.color.Argb
import java.awt.image.BufferedImage

// A PixelSource reading the pixels of a BufferedImage.
class BufferedImagePixelSource(
    private val image: BufferedImage,
) : PixelSource {
    override val width: Int get() = image.width
    override val height: Int get() = image.height

    /**
     * getRGB returns a packed default-ARGB int, which is wrapped in Argb.
     */
    override fun argbAt(
        x: Int,
        y: Int,
    ): Argb = Argb(image.getRGB(x, y))
}
