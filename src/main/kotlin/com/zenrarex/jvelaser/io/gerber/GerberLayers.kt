package com.zenrarex.jvelaser.io.gerber

import clipper2.core.ClipType
import clipper2.core.PathsD
import clipper2.engine.PolyPath64
import clipper2.engine.PolyPathBase
import clipper2.engine.PolyTree64
import clipper2.offset.EndType
import clipper2.offset.JoinType

import com.zenrarex.jvelaser.color.Argb
import com.zenrarex.jvelaser.geometry.areasToPerimeters
import com.zenrarex.jvelaser.model.FillDirection
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.Layer
import com.zenrarex.jvelaser.model.LineLayer
import com.zenrarex.jvelaser.model.PassSettings

import kotlin.math.abs
import kotlin.math.pow

import clipper2.Clipper

private val COPPER_COLOR = Argb.of(192, 0, 0)
private val ETCH_COLOR = Argb.of(0, 207, 207)
private val MECHANICAL_COLOR = Argb.of(0, 0, 255)

/** Default margin between the copper and the board outline, in millimeters. */
const val DEFAULT_BOARD_OFFSET_MM = 3.0

/** Imports the copper Gerber text as a fill layer. */
fun importGerberCopperLayer(gerberContent: String): FillLayer {
    // The same settings serve both the first pass and the refill.
    val settings = PassSettings(speedMmPerSec = 4.0, passes = 1, powerPercent = 100)
    return FillLayer(
        enabled = true,
        name = "Copper",
        color = COPPER_COLOR,
        settings = settings,
        area = readGerberLayer(gerberContent, mechanical = false),
        shellsEnabled = true,
        shellCount = 1,
        shellSettings = settings,
        fillDirection = FillDirection.DIAGONAL_FORWARD,
    )
}

/**
 * Builds the board layers around [copper] according to [choice]: with no
 * layout just the copper layer, otherwise the copper layer (disabled), an etch
 * layer covering the board area outside the copper and a mechanical layer with
 * the board outline.
 */
fun applyBoardLayout(copper: FillLayer, choice: BoardLayoutChoice): List<Layer> = when (choice) {
    is BoardLayoutChoice.None -> listOf(copper)
    is BoardLayoutChoice.FromMechanicalGerberFile -> buildBoardLayers(
        copper,
        boardOutlineFromMechanicalMask(readGerberLayer(choice.gerberContent, mechanical = true)),
        readGerberCenterlines(choice.gerberContent).takeIf { it.isNotEmpty() }
    )
    is BoardLayoutChoice.FromCopperOffset -> buildBoardLayers(
        copper,
        Clipper.inflatePaths(copper.area, choice.offsetMm, JoinType.Round, EndType.Polygon)
    )
}

/**
 * Derives the board area from a mechanical Gerber mask: unions the mask, keeps
 * every non-hole contour and slightly erodes the outermost one.
 */
fun boardOutlineFromMechanicalMask(mechanicalMask: PathsD): PathsD {
    // Clipper's integer engine needs scaled input: 1 mm becomes 10000 units, so detail down to
    // 0.0001 mm survives.
    val scale = 10.0.pow(4) // millimeters -> clipper units
    val scaledPaths = Clipper.scalePaths64(mechanicalMask, scale)
    val polyTree = PolyTree64()
    // A union with no clip paths merges overlapping mask shapes into single contours.
    Clipper.booleanOp(ClipType.Union, scaledPaths, null, polyTree, GERBER_FILL_RULE)

    val allOuterContours = PathsD()
    polyTree.collectNonHoleContours(allOuterContours, 1.0 / scale)

    return allOuterContours.erodeOuterBoundaryOnly()
}

/**
 * Slightly erodes only the outer boundary contour (the one with the largest
 * absolute area), leaving all other contours untouched.
 */
private fun PathsD.erodeOuterBoundaryOnly(): PathsD {
    // An empty contour set is returned unchanged.
    if (isEmpty()) return this
    // Areas are compared by absolute value because contour orientation flips their sign.
    val outerIndex = indices.maxByOrNull { abs(Clipper.area(this[it])) } ?: return this
    val result = PathsD()
    for (i in indices) {
        if (i == outerIndex) {
            // Shrinks by 0.01 mm with miter joins (limit 2.0) and 4 decimal places of precision.
            result.addAll(Clipper.inflatePaths(
                PathsD.of(this[i]),
                -0.01,
                JoinType.Miter,
                EndType.Polygon,
                2.0,
                GERBER_PRECISION,
            ))
        } else {
            result.add(this[i])
        }
    }
    return result
}

/**
 * Collects every non-hole contour polygon into [out], with coordinates
 * multiplied by [invScale] (clipper units back to millimeters).
 */
private fun PolyPathBase.collectNonHoleContours(out: PathsD, invScale: Double) {
    if (this is PolyPath64) {
        // Hole contours are dropped, and nodes without a polygon contribute nothing.
        polygon?.takeIf { !isHole }?.let { out.add(Clipper.scalePathD(it, invScale)) }
    }
    // Children are visited even under a hole, so islands inside holes are kept.
    forEach { it.collectNonHoleContours(out, invScale) }
}

/**
 * Builds the disabled copper, etch and mechanical layers for a board covering
 * [boardArea]. The mechanical layer uses [mechanicalPaths] when given and the
 * perimeter of [boardArea] otherwise.
 */
private fun buildBoardLayers(
    copper: FillLayer,
    boardArea: PathsD,
    mechanicalPaths: PathsD? = null
): List<Layer> {
    val mechanical = LineLayer(
        enabled = true,
        name = "Mechanical",
        color = MECHANICAL_COLOR,
        settings = PassSettings(speedMmPerSec = 2.0, passes = 1, powerPercent = 100),
        paths = mechanicalPaths ?: areasToPerimeters(boardArea),
    )

    // Board area between the outline and the copper is etched away.
    val etchSettings = PassSettings(speedMmPerSec = 7.0, passes = 1, powerPercent = 100)
    // The etched area is the board minus the copper, rounded to 4 decimal places.
    val etch = FillLayer(
        enabled = true,
        name = "Etch",
        color = ETCH_COLOR,
        settings = etchSettings,
        area = Clipper.difference(boardArea, copper.area, GERBER_FILL_RULE, GERBER_PRECISION),
        shellsEnabled = true,
        shellCount = 0,
        shellSettings = etchSettings,
        innerShellCount = 2,
        innerShellSettings = etchSettings,
        fillDirection = FillDirection.DIAGONAL_FORWARD,
        isEtchLayer = true,
    )

    // The copy is disabled so only the etch and mechanical layers run, and the passed-in layer is
    // left unchanged.
    return listOf(copper.copy(enabled = false), etch, mechanical)
}
