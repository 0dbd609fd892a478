/*
 * Groups weighted colors for median-cut quantization: the constructor records each channel's
 * min-to-max range, split sorts along the widest channel and cuts at the weighted median, and
 * averageColor returns the count-weighted mean.
 */
package com.zenrarex.jvelaser.io.raster

import com.zenrarex.jvelaser.color.Argb

internal class ColorBox(val colors: List<Pair<Argb, Int>>) {
    val population: Int = colors.sumOf { it.second }

    private val rRange: Int
    private val gRange: Int
    private val bRange: Int

    init {
        var rMin = 255; var rMax = 0
        var gMin = 255; var gMax = 0
        var bMin = 255; var bMax = 0
        colors.forEach { (c, _) ->
            if (c.r < rMin) rMin = c.r; if (c.r > rMax) rMax = c.r
            if (c.g < gMin) gMin = c.g; if (c.g > gMax) gMax = c.g
            if (c.b < bMin) bMin = c.b; if (c.b > bMax) bMax = c.b
        }
        rRange = rMax - rMin; gRange = gMax - gMin; bRange = bMax - bMin
    }

    /**
     * Requires at least two entries and spread on some channel, so a box holding a single color
     * cannot be cut.
     */
    val canSplit: Boolean get() = colors.size > 1 && (rRange > 0 || gRange > 0 || bRange > 0)

    /** Volume of the bounding box. */
    val volume: Long get() = (rRange + 1).toLong() * (gRange + 1) * (bRange + 1)

    fun split(): Pair<ColorBox, ColorBox> {
        // Sort along the axis with the greatest range
        val sorted = when {
            // Ties prefer red, then green.
            rRange >= gRange && rRange >= bRange -> colors.sortedBy { it.first.r }
            gRange >= bRange -> colors.sortedBy { it.first.g }
            else -> colors.sortedBy { it.first.b }
        }
        var runningCount = 0
        var splitIdx = 1
        for (i in sorted.indices) {
            runningCount += sorted[i].second
            if (runningCount >= population / 2) {
                // Clamping keeps both halves non-empty: counts [1, 9] have population 10 and first
                // reach 5 at index 1, giving 2, which is clamped to 1.
                splitIdx = (i + 1).coerceIn(1, sorted.size - 1)
                break
            }
        }
        return Pair(ColorBox(sorted.subList(0, splitIdx)), ColorBox(sorted.subList(splitIdx, sorted.size)))
    }

    fun averageColor(): Argb {
        var r = 0L; var g = 0L; var b = 0L
        colors.forEach { (c, count) ->
            r += c.r.toLong() * count
            g += c.g.toLong() * count
            b += c.b.toLong() * count
        }
        // The channel sums are Long and are divided by population, which truncates.
        return Argb.of((r / population).toInt(), (g / population).toInt(), (b / population).toInt())
    }
}
