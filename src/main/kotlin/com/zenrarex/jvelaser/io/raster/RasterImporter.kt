package com.zenrarex.jvelaser.io.raster

import java.io.File
import kotlin.math.roundToInt

// Runs one full raster import: decode the file, resize it so that one pixel covers one focus spot
// of the requested print size, split it into color partitions and build one line layer per
// partition.
object RasterImporter {
    fun import(
        file: File,
        printWidthMm: Double,
        printHeightMm: Double,
        focusSizeMm: Double,
        mirror: Boolean = false,
        maxPartitions: Int = 9,
    ): RasterImportResult {
        // These checks run before decoding, so bad sizes fail without reading the file. The
        // RasterImage overload performs none of them.
        require(printWidthMm > 0.0 && printHeightMm > 0.0) { "print size must be positive" }
        require(focusSizeMm > 0.0) { "focus size must be positive" }
        val image = RasterImage.load(file)
        return import(image, printWidthMm, printHeightMm, focusSizeMm, mirror, maxPartitions)
    }

    /**
     * enabledOverride must match the partition count, which is known only after partitionColors
     * runs. buildLineLayers rejects any other size.
     */
    fun import(
        image: RasterImage,
        printWidthMm: Double,
        printHeightMm: Double,
        focusSizeMm: Double,
        mirror: Boolean = false,
        maxPartitions: Int = 9,
        /**
         * When non-null (one Boolean per partition, in the order `partitionColors` returns them),
         * overrides the default lightness-based enabled flags.
         */
        enabledOverride: List<Boolean>? = null,
    ): RasterImportResult {
        // One pixel per focus spot: 100 mm at a 0.1 mm focus gives 1000 pixels. A print smaller
        // than half a spot rounds to 0 and is clamped to 1.
        val targetPixelWidth = (printWidthMm / focusSizeMm).roundToInt().coerceAtLeast(1)
        val targetPixelHeight = (printHeightMm / focusSizeMm).roundToInt().coerceAtLeast(1)

        val resized = image.resizeTo(targetPixelWidth, targetPixelHeight)

        val partitions = partitionColors(resized, maxPartitions)
        val layers =
            buildLineLayers(
                resized,
                partitions,
                focusSizeMm,
                mirror = mirror,
                enabledOverride = enabledOverride,
            )
        // The result keeps the unresized image, not the resampled pixels.
        return RasterImportResult(image = image, layers = layers)
    }
}
