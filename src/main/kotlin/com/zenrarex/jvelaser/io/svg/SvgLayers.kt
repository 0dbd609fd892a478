package com.zenrarex.jvelaser.io.svg

import clipper2.core.ClipType
import clipper2.core.FillRule
import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD
import clipper2.engine.ClipperD

import com.zenrarex.jvelaser.color.Argb
import com.zenrarex.jvelaser.color.closestCssColorName
import com.zenrarex.jvelaser.color.colorToLab
import com.zenrarex.jvelaser.geometry.Bounds
import com.zenrarex.jvelaser.geometry.boundsOf
import com.zenrarex.jvelaser.model.FillDirection
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.Layer
import com.zenrarex.jvelaser.model.LineLayer
import com.zenrarex.jvelaser.model.PassSettings

import kotlin.math.abs
import kotlin.math.roundToInt

import clipper2.Clipper

/**
 * Visible fill area below this, in square millimetres, counts as a sliver and is dropped.
 */
private const val MIN_VISIBLE_AREA_MM2 = 1e-9

/**
 * Walks [elements] in reverse draw order (topmost first), subtracting each element's
 * occlusion footprint from everything below, so per-layer regions are disjoint and an opaque
 * upper layer fully occludes anything beneath it (including lower outlines).
 */
fun applyOcclusion(
    elements: List<SvgPaintedElement>,
): Pair<List<SvgFillElement>, List<SvgLineElement>> {
    val fillsTopDown = mutableListOf<SvgFillElement>()
    val linesTopDown = mutableListOf<SvgLineElement>()
    var occluded: PathsD = PathsD()

    // Topmost first, so `occluded` only ever holds footprints of elements drawn above the current
    // one.
    for (element in elements.asReversed()) {
        when (element) {
            is SvgPaintedElement.FillElement -> {
                // Nothing drawn above yet, so the element is kept whole and the clip is skipped.
                val visible = if (occluded.isEmpty()) {
                    element.paths
                } else {
                    Clipper.difference(element.paths, occluded, FillRule.NonZero)
                }
                // Area is taken as absolute because its sign depends on path orientation.
                if (abs(Clipper.area(visible)) > MIN_VISIBLE_AREA_MM2) {
                    fillsTopDown += SvgFillElement(element.color, visible)
                }
            }

            is SvgPaintedElement.LineElement -> {
                val visible = if (occluded.isEmpty()) {
                    element.paths
                } else {
                    clipOpenPathsAgainst(element.paths, occluded)
                }
                if (visible.isNotEmpty()) {
                    linesTopDown += SvgLineElement(element.color, visible)
                }
            }
        }

        // The footprint is added only after this element is clipped, so it never hides itself. It
        // is added even when the element was dropped as a sliver or fully hidden.
        occluded = if (occluded.isEmpty()) {
            element.occlusionFootprint
        } else {
            Clipper.union(occluded, element.occlusionFootprint, FillRule.NonZero)
        }
    }

    // Restore document order, bottom-most first.
    fillsTopDown.reverse()
    linesTopDown.reverse()
    return fillsTopDown to linesTopDown
}

/**
 * Clips open paths (stroke centerlines) by a solid clip region, running an open-subject
 * difference operation with `ClipperD` directly and keeping only the open result.
 */
private fun clipOpenPathsAgainst(subject: PathsD, clip: PathsD): PathsD {
    // Precision of 4 decimal places for the coordinate scaling.
    val clipper = ClipperD(4)
    clipper.addOpenSubjects(subject)
    clipper.addClips(clip)
    val closed = PathsD()
    val open = PathsD()
    // Open subjects come back only in `open`; `closed` stays unused.
    clipper.execute(ClipType.Difference, FillRule.NonZero, closed, open)
    return open
}

/**
 * SVG's Y axis points downward. Flips every element against the combined bounding box of all
 * fills and lines, so the sheet is mirrored vertically in place.
 */
fun flipYAxis(
    fills: List<SvgFillElement>,
    lines: List<SvgLineElement>,
): Pair<List<SvgFillElement>, List<SvgLineElement>> {
    val allPaths = PathsD()
    fills.forEach { allPaths += it.paths }
    lines.forEach { allPaths += it.paths }
    val bounds = boundsOf(allPaths)
    if (bounds.isEmpty) return fills to lines

    fun flipPaths(paths: PathsD): PathsD {
        val flipped = PathsD()
        for (path in paths) {
            val flippedPath = PathD()
            for (point in path) {
                // Maps y to top + bottom − y, mirroring the box onto itself. With top 0 and bottom
                // 50, y 10 becomes 40.
                flippedPath.add(PointD(point.x, bounds.top + bounds.bottom - point.y))
            }
            flipped.add(flippedPath)
        }
        return flipped
    }

    val flippedFills = fills.map { it.copy(paths = flipPaths(it.paths)) }
    val flippedLines = lines.map { it.copy(paths = flipPaths(it.paths)) }
    return flippedFills to flippedLines
}

/**
 * Brightness 0..255 gives speed 1.0..26.5; 128 gives 13.8.
 */
fun speedForBrightness(brightness: Int): Double = 1.0 + brightness / 10.0

/**
 * Lab L 0..100 is scaled to 0..255. L 50 gives 127.5, which rounds to 128.
 */
private fun brightnessFromLabL(l: Int): Int = (l * 255.0 / 100.0).roundToInt().coerceIn(0, 255)

private fun defaultSettingsFor(color: Argb): PassSettings {
    val brightness = brightnessFromLabL(colorToLab(color).l)
    return PassSettings(speedMmPerSec = speedForBrightness(brightness), passes = 1, powerPercent = 100)
}

/**
 * Builds one [FillLayer] per distinct exact fill color (the union of all fills of that color)
 * and one [LineLayer] per line element. Colors not seen on any visible element never get a
 * layer created for them.
 */
fun buildLayers(
    fills: List<SvgFillElement>,
    lines: List<SvgLineElement>,
): List<Layer> {
    // `groupBy` keeps first-seen color order, so layer order follows the fills.
    val fillLayers: List<Layer> = fills
        .groupBy { it.color }
        .map { (color, elements) ->
            val unionedPaths = PathsD()
            elements.forEach { unionedPaths += it.paths }
            val base = defaultSettingsFor(color)
            FillLayer(
                enabled = true,
                name = closestCssColorName(color),
                color = color,
                settings = base,
                area = Clipper.union(unionedPaths, FillRule.NonZero),
                shellsEnabled = true,
                shellCount = 1,
                shellSettings = base,
                fillDirection = FillDirection.DIAGONAL_FORWARD,
            )
        }

    // Lines are not grouped: two lines of the same color give two layers.
    val lineLayers: List<Layer> = lines.map { element ->
        val base = defaultSettingsFor(element.color)
        LineLayer(
            enabled = true,
            name = closestCssColorName(element.color),
            color = element.color,
            settings = base,
            paths = element.paths,
        )
    }

    // Fill layers always come before line layers.
    return fillLayers + lineLayers
}
