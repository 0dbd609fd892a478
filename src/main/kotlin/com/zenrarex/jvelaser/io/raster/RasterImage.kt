package com.zenrarex.jvelaser.io.raster

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

// A decoded source image, always stored as TYPE_INT_ARGB.
class RasterImage private constructor(
    val original: BufferedImage,
) {
    companion object {
        fun load(file: File): RasterImage {
            // ImageIO.read returns null when no installed reader accepts the file, and that
            // becomes an IllegalStateException here.
            val image = ImageIO.read(file) ?: error("Unsupported or unreadable image: ${file.path}")
            return RasterImage(normalizeToArgb(image))
        }

        // Redraws any other image type into TYPE_INT_ARGB so every downstream consumer deals with a
        // single pixel layout.
        private fun normalizeToArgb(image: BufferedImage): BufferedImage {
            // An image already in TYPE_INT_ARGB is returned as is, not copied.
            if (image.type == BufferedImage.TYPE_INT_ARGB) return image
            // A fresh TYPE_INT_ARGB image starts fully transparent, so the source alpha carries
            // over when drawn.
            val copy = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB)
            val g = copy.createGraphics()
            try {
                g.drawImage(image, 0, 0, null)
            } finally {
                // Disposing in finally releases the Graphics2D even when drawing throws.
                g.dispose()
            }
            return copy
        }
    }

    // Returns a new bicubic-resampled copy of `original` at the given size (at least 1x1);
    // `original` itself is left untouched.
    fun resizeTo(
        targetWidth: Int,
        targetHeight: Int,
    ): BufferedImagePixelSource {
        // BufferedImage rejects zero or negative sizes, hence the clamp.
        val width = targetWidth.coerceAtLeast(1)
        val height = targetHeight.coerceAtLeast(1)
        val resized = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = resized.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // Each axis is scaled on its own, so the aspect ratio is not kept.
            g.drawImage(original, 0, 0, width, height, null)
        } finally {
            g.dispose()
        }
        return BufferedImagePixelSource(resized)
    }
}
