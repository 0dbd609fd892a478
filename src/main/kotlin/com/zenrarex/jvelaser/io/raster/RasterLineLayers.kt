package com.zenrarex.jvelaser.io.raster

import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD
import com.zenrarex.jvelaser.color.LabColor
import com.zenrarex.jvelaser.color.closestCssColorName
import com.zenrarex.jvelaser.color.colorToLab
import com.zenrarex.jvelaser.color.colorsDistance
import com.zenrarex.jvelaser.model.LineLayer
import com.zenrarex.jvelaser.model.PassSettings
import kotlin.math.roundToInt

// Partitions at least this light (Lab L axis, 0-100) are disabled by default.
private const val ENABLED_LIGHTNESS_THRESHOLD = 85

// Fraction of the focus size by which a run's end is pulled in when it doesn't touch an enabled
// partition.
private const val SHORTEN_INSET_MM_FACTOR = 1.0 / 3.0

// Linear mapping: brightness 0 (darkest) -> speed 1.0, brightness 255 (lightest) -> 26.5.
private fun speedForBrightness(brightness: Int): Double = 1.0 + brightness.toDouble() / 10.0

// Maps Lab lightness (0-100) to a 0-255 brightness.
private fun brightnessFromLabL(l: Int): Int = (l * 255.0 / 100.0).roundToInt().coerceIn(0, 255)

// Builds one line layer per partition for an already-resized pixel source. Every row is scanned
// into runs of pixels sharing the same nearest partition; each run becomes a horizontal segment in
// that partition's layer. A run end that doesn't border a pixel of an enabled partition is
// shortened by a third of the focus size.
fun buildLineLayers(
    pixels: PixelSource,
    partitions: List<ColorPartition>,
    focusSizeMm: Double,
    mirror: Boolean = false,
    enabledOverride: List<Boolean>? = null,
): List<LineLayer> {
    require(partitions.isNotEmpty()) { "need at least one color partition" }
    require(enabledOverride == null || enabledOverride.size == partitions.size) {
        "enabledOverride must have exactly one entry per partition"
    }

    // Without an override, every partition darker than ENABLED_LIGHTNESS_THRESHOLD is enabled.
    val labs = partitions.map { it.lab }
    // An override replaces the lightness defaults wholesale, including for light partitions.
    val enabledByPartition: List<Boolean> =
        enabledOverride ?: partitions.map { it.lab.l < ENABLED_LIGHTNESS_THRESHOLD }

    // This list is index-aligned with partitions, so a run's partition index selects its layer
    // directly.
    val runsByPartition = MutableList(partitions.size) { PathsD() }
    for (outputRow in 0 until pixels.height) {
        // Output rows run bottom-up: output row 0 samples the image's last row.
        val yMm = outputRow * focusSizeMm + focusSizeMm / 2

        // Output row 0 reads image row height - 1. yMm puts each row at the centre of its focus
        // spot: row 3 at a 0.1 mm focus is 0.35 mm.
        val imageRow = pixels.height - 1 - outputRow
        var x = 0
        while (x < pixels.width) {
            // Mirroring changes only which column is read. Output x still grows left to right.
            val partitionIndex = nearestPartitionAt(pixels, labs, sampleColumn(mirror, pixels, x), imageRow)
            var runLength = 1
            while (
                x + runLength < pixels.width &&
                nearestPartitionAt(pixels, labs, sampleColumn(mirror, pixels, x + runLength), imageRow) == partitionIndex
            ) {
                runLength++
            }
            // The pixel just outside a run always belongs to another partition, since the run
            // stopped there. An image edge counts as having no enabled neighbour, so ends at the
            // edge are shortened.
            val touchesEnabledNeighborAtStart =
                x > 0 &&
                    enabledByPartition[nearestPartitionAt(pixels, labs, sampleColumn(mirror, pixels, x - 1), imageRow)]
            val touchesEnabledNeighborAtEnd =
                x + runLength < pixels.width &&
                    enabledByPartition[
                        nearestPartitionAt(pixels, labs, sampleColumn(mirror, pixels, x + runLength), imageRow),
                    ]
            // Run ends not next to an enabled partition are pulled in by focusSizeMm * SHORTEN_INSET_MM_FACTOR.
            val fullStartMm = x * focusSizeMm + focusSizeMm / 2.0
            // The span runs from the centre of pixel x to the centre of the first pixel past the
            // run. For x = 2, runLength = 3 and a 0.1 mm focus, that is 0.25 to 0.55 mm, or about
            // 0.283 to 0.517 mm with both ends shortened.
            val fullEndMm = (x + runLength) * focusSizeMm + focusSizeMm / 2.0
            val xStartMm = if (touchesEnabledNeighborAtStart) fullStartMm else fullStartMm + focusSizeMm * SHORTEN_INSET_MM_FACTOR
            val xEndMm = if (touchesEnabledNeighborAtEnd) fullEndMm else fullEndMm - focusSizeMm * SHORTEN_INSET_MM_FACTOR
            runsByPartition[partitionIndex].add(PathD.of(PointD(xStartMm, yMm), PointD(xEndMm, yMm)))
            x += runLength
        }
    }

    return partitions.mapIndexed { index, partition ->
        val brightness = brightnessFromLabL(partition.lab.l)
        LineLayer(
            enabledByPartition[index],
            closestCssColorName(partition.color),
            partition.color,
            PassSettings(speedForBrightness(brightness), 1, 100),
            runsByPartition[index],
        )
    }
}

// Index of the partition whose Lab color is closest to the given pixel's color.
private fun nearestPartitionAt(
    pixels: PixelSource,
    labs: List<LabColor>,
    sampleX: Int,
    imageRow: Int,
): Int {
    val lab = colorToLab(pixels.argbAt(sampleX, imageRow))
    var best = 0
    var bestDistance = Int.MAX_VALUE
    for (i in labs.indices) {
        val distance = colorsDistance(lab, labs[i])
        // Strict comparison keeps the lowest index on ties.
        if (bestDistance > distance) {
            bestDistance = distance
            best = i
        }
    }
    return best
}

// With mirror on, source columns are read right to left.
private fun sampleColumn(
    mirror: Boolean,
    pixels: PixelSource,
    outputX: Int,
): Int = if (mirror) pixels.width - 1 - outputX else outputX
