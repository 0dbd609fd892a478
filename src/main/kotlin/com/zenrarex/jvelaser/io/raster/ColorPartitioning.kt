package com.zenrarex.jvelaser.io.raster

import com.zenrarex.jvelaser.color.Argb
import com.zenrarex.jvelaser.color.colorToLab
import com.zenrarex.jvelaser.color.colorsDistance

// Partitions whose average colors are closer than this (by colorsDistance in Lab) get merged.
private const val MERGE_DISTANCE_THRESHOLD = 200

// Splits the image's colors into at most `maxPartitions` groups. The whole color histogram starts
// as one box; the box with the largest population * volume is split repeatedly until
// `maxPartitions` boxes exist or none can be split. Boxes whose average colors are too close are
// then merged again. Each remaining box's average color becomes one partition.
fun partitionColors(pixels: PixelSource, maxPartitions: Int = 9): List<ColorPartition> {
    // An empty image would leave the histogram empty and the starting box with no colors.
    require(pixels.width > 0 && pixels.height > 0) { "image must be at least 1x1 pixels" }
    require(maxPartitions >= 1) { "need at least 1 partition" }

    // Insertion order follows the row-major scan, so the starting box lists colors in first-seen
    // order.
    val histogram = LinkedHashMap<Argb, Int>()
    for (y in 0 until pixels.height) {
        for (x in 0 until pixels.width) {
            val argb = pixels.argbAt(x, y)
            histogram[argb] = (histogram[argb] ?: 0) + 1
        }
    }
    // Boxes holding less than 1% of the image's pixels are never split further.
    val minSplittablePopulation = maxOf(1, (pixels.width.toLong() * pixels.height / 100).toInt())

    val boxes = mutableListOf(ColorBox(histogram.entries.map { it.key to it.value }))
    // Each pass adds exactly one box. The break below ends the loop early once no box is both
    // splittable and populous enough.
    while (boxes.size < maxPartitions) {
        val toSplit =
            boxes
                .filter { box ->
                    box.canSplit &&
                        box.population >= minSplittablePopulation
                }
                .maxByOrNull { box ->
                    box.population * box.volume
                }
                ?: break
        boxes.remove(toSplit)
        val (a, b) = toSplit.split()
        // The split halves go to the end of the list, which sets the order of the returned
        // partitions.
        boxes.add(a)
        boxes.add(b)
    }

    // Repeatedly merge the closest pair of boxes until no pair is within MERGE_DISTANCE_THRESHOLD.
    while (boxes.size > 1) {
        var bestI = -1
        var bestJ = -1
        var bestDistance = Int.MAX_VALUE
        for (i in boxes.indices) {
            for (j in i + 1 until boxes.size) {
                val distance = colorsDistance(colorToLab(boxes[i].averageColor()), colorToLab(boxes[j].averageColor()))
                // Strict comparison keeps the earliest pair on ties.
                if (distance < bestDistance) {
                    bestDistance = distance
                    bestI = i
                    bestJ = j
                }
            }
        }
        // If the loop gets past this check, some pair was closer than the threshold, so bestI and
        // bestJ were set.
        if (bestDistance >= MERGE_DISTANCE_THRESHOLD) break
        // bestJ is always greater than bestI, so removing bestJ leaves the merged box's index
        // unchanged.
        boxes[bestI] = ColorBox(boxes[bestI].colors + boxes[bestJ].colors)
        boxes.removeAt(bestJ)
    }

    // At least one box always survives, so the result is never empty.
    return boxes.map { box ->
        val color = box.averageColor()
        ColorPartition(colorToLab(color), color)
    }
}
