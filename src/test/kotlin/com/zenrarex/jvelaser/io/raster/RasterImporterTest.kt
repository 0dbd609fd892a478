package com.zenrarex.jvelaser.io.raster

import com.zenrarex.jvelaser.color.Argb
import com.zenrarex.jvelaser.geometry.boundsOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class RasterImporterTest {

    /** An image whose columns take the given colours, [columnsPer] pixels each, [height] rows. */
    private fun stripes(vararg colors: Int, columnsPer: Int = 10, height: Int = 10) =
        BufferedImage(colors.size * columnsPer, height, BufferedImage.TYPE_INT_RGB).apply {
            for (x in 0 until width) for (y in 0 until height) setRGB(x, y, colors[x / columnsPer])
        }

    private fun load(dir: File, image: BufferedImage) =
        RasterImage.load(File(dir, "image.png").apply { ImageIO.write(image, "png", this) })

    private class Pixels(val image: BufferedImage) : PixelSource {
        override val width get() = image.width
        override val height get() = image.height
        override fun argbAt(x: Int, y: Int) = Argb(image.getRGB(x, y))
    }

    @Test
    fun `colour-partitioned line layers at print size, focus and mirror`(@TempDir dir: File) {
        // Black left half, white right half: 20 x 10 pixels printed at 4 x 2 mm with a 0.2 mm focus.
        val image = load(dir, stripes(0x000000, 0xFFFFFF))
        val third = 0.2 / 3

        val layers = RasterImporter.import(image, 4.0, 2.0, 0.2, mirror = false).layers
        assertEquals(listOf("black" to true, "white" to false), layers.map { it.name to it.enabled })
        val black = layers[0].paths
        // One horizontal run per row, at the row centres 0.1 .. 1.9 mm.
        val rows = black.map { it[0].y }.sorted()
        assertEquals(10, rows.size)
        rows.forEachIndexed { i, y -> assertEquals(0.1 + 0.2 * i, y, 1e-9) }
        // Ends at the image edge and next to the disabled white run are pulled in by a third of the focus.
        val bounds = boundsOf(black)
        assertEquals(0.1 + third, bounds.left, 1e-9)
        assertEquals(2.1 - third, bounds.right, 1e-9)

        val mirrored = RasterImporter.import(image, 4.0, 2.0, 0.2, mirror = true).layers
        assertEquals(2.1 + third, boundsOf(mirrored[0].paths).left, 1e-9)
        assertEquals(4.1 - third, boundsOf(mirrored[0].paths).right, 1e-9)
    }

    @Test
    fun `enabled override decides which run ends are shortened`(@TempDir dir: File) {
        val image = load(dir, stripes(0x000000, 0xFFFFFF))
        val layers = RasterImporter.import(image, 4.0, 2.0, 0.2, enabledOverride = listOf(true, true)).layers
        assertEquals(listOf(true, true), layers.map { it.enabled })
        // Both runs now end next to an enabled neighbour, so only the image-edge ends are shortened.
        assertEquals(2.1, boundsOf(layers[0].paths).right, 1e-9)
        assertEquals(2.1, boundsOf(layers[1].paths).left, 1e-9)

        assertFailsWith<IllegalArgumentException> {
            RasterImporter.import(image, 4.0, 2.0, 0.2, enabledOverride = listOf(true))
        }
    }

    @Test
    fun `partition count`() {
        val rgb = Pixels(stripes(0xFF0000, 0x00FF00, 0x0000FF))
        assertEquals(3, partitionColors(rgb).size)
        assertEquals(2, partitionColors(rgb, maxPartitions = 2).size)
        assertEquals(1, partitionColors(rgb, maxPartitions = 1).size)
        // Near-identical colours are merged back into one partition.
        assertEquals(1, partitionColors(Pixels(stripes(0x000000, 0x040404))).size)
    }

    @Test
    fun `colour box split`() {
        fun box(vararg entries: Pair<Int, Int>) = ColorBox(entries.map { (rgb, n) -> Argb(rgb or (0xFF shl 24)) to n })

        // Cut where the running count first reaches half the population.
        val (a, b) = box(0x100000 to 5, 0x200000 to 1, 0x300000 to 1).split()
        assertEquals(listOf(5), a.colors.map { it.second })
        assertEquals(listOf(0x20, 0x30), b.colors.map { it.first.r })
        // The widest channel is sorted on: here blue, even though red comes first in the list.
        val (c, d) = box(0x0000FF to 1, 0x100000 to 1, 0x000010 to 1, 0x000080 to 1).split()
        assertEquals(listOf(0x00, 0x10), c.colors.map { it.first.b })
        assertEquals(listOf(0x80, 0xFF), d.colors.map { it.first.b })
        assertEquals(Argb.of(0x20, 0x20, 0x20), box(0x101010 to 3, 0x505050 to 1).averageColor())
    }
}
