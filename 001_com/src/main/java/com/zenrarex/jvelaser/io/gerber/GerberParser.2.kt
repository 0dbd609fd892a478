package com.zenrarex.jvelaser.io.gerber

import clipper2.Minkowski
import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Strips every character outside the printable ASCII range (`'!'`..`'~'`), which also removes
 * spaces, tabs and line breaks. */
internal fun stripNonPrintable(content: String): String =
    content.filter { it in '!'..'~' }

/** Half the side of the square pen that strokes interpolations on a mechanical layer. */
const val MECHANICAL_APERTURE_HALF_WIDTH_MM: Double = 0.01

/**
 * Parses the text of a Gerber file into outlines in millimeters. When [mechanical] is `true`,
 * interpolation strokes are drawn with a thin square pen instead of the selected aperture.
 */
fun readGerberLayer(content: String, mechanical: Boolean = false): PathsD =
    GerberParser(mechanical).parse(content)

/**
 * Parses the text of a Gerber file and returns only the open centerline paths of its
 * interpolation strokes.
 */
fun readGerberCenterlines(content: String): PathsD {
    // The parser runs in mechanical mode because only that mode records centerlines; the returned
    // outlines are discarded.
    val parser = GerberParser(true)
    parser.parse(content)
    return parser.centerlines
}

/** Moves the current point without drawing, closing the current centerline and filling any open region. */
fun moveTo(state: GerberState, board: PathsD, command: String): PathsD {
    // A move ends the stroke being built; keep it only if it has at least one segment.
    state.currentCenterline?.let { if (it.size >= 2) state.centerlines.add(it) }
    // Clearing it makes the next interpolation start a fresh centerline from its own first segment
    // instead of joining across the move.
    state.currentCenterline = null

    var result = board
    val region = state.regionPath
    if (state.inRegion && region != null) {
        // With step-and-repeat, the region is placed once per grid cell. A 1×1 grid adds only the
        // untranslated copy.
        for (rx in 0..<state.repeatCountX) {
            for (ry in 0..<state.repeatCountY) {
                val translated = translatePaths(
                    PathsD.of(PathD.copy(region)),
                    rx * state.repeatOffsetX, ry * state.repeatOffsetY
                )
                result = addArea(result, translated, 0.0, state.dark)
            }
        }
        // The region is flushed before the point moves, so the next contour starts at the
        // destination of this move.
        state.regionPath = null // Region ends
    }
    // Coordinates are fixed-point. With 4 decimals, X12500 is 1.25 file units, which unitFactor
    // then scales to millimeters.
    val factor = state.unitFactor() / 10.0.pow(state.decimals)
    updatePointFromCommand(state, command, factor)
    return result
}

/** Interpolates from the current point: strokes it onto [board], or extends the open region contour. */
fun lineTo(state: GerberState, board: PathsD, command: String, mechanical: Boolean): PathsD {
    if (!state.inRegion) {
        val segment = lineToPath(state, command)
        if (mechanical) {
            val current = state.currentCenterline
            // The first segment is copied whole. Later segments skip index 0 because it repeats
            // the centerline's last point.
            if (current == null) state.currentCenterline = PathD.copy(segment)
            else for (i in 1..<segment.size) current.add(PointD(segment[i]))
        }

        // The mechanical pen ignores the selected aperture. Otherwise only the aperture's first
        // path is swept, and with none selected the file is rejected.
        val apertureShape = if (mechanical) PathD.of(
            PointD(-MECHANICAL_APERTURE_HALF_WIDTH_MM, -MECHANICAL_APERTURE_HALF_WIDTH_MM),
            PointD(-MECHANICAL_APERTURE_HALF_WIDTH_MM, MECHANICAL_APERTURE_HALF_WIDTH_MM),
            PointD(MECHANICAL_APERTURE_HALF_WIDTH_MM, MECHANICAL_APERTURE_HALF_WIDTH_MM),
            PointD(MECHANICAL_APERTURE_HALF_WIDTH_MM, -MECHANICAL_APERTURE_HALF_WIDTH_MM),
        ) else state.aperture.firstOrNull() ?: throw GerberFormatException("No aperture selected for interpolation")
        // The Minkowski sum sweeps the pen along the segment, treated as an open path.
        val stroke = Minkowski.sum(apertureShape, segment, false, GERBER_PRECISION)
        var result = board
        for (rx in 0..<state.repeatCountX) {
            for (ry in 0..<state.repeatCountY) {
                result = addArea(
                    result,
                    translatePaths(stroke, rx * state.repeatOffsetX, ry * state.repeatOffsetY),
                    0.0, state.dark
                )
            }
        }
        return result
    }
    // A region interpolation without an open contour starts one at the current point.
    if (state.regionPath == null) {
        // A new region contour starts at the current point
        state.regionPath = PathD.of(PointD(state.point.x, state.point.y))
    }

    val segment = lineToPath(state, command)
    val contour = state.regionPath!!
    for (i in 1..<segment.size) contour.add(PointD(segment[i]))
    // Region interpolations draw nothing; the contour is filled onto the board only when a move
    // ends it.
    return board
}

/** Draws the current aperture at the point given by `command`, updating the current point. */
fun flashAt(state: GerberState, board: PathsD, command: String): PathsD {
    // The point is updated before drawing, so the flash lands on the new coordinate.
    val factor = state.unitFactor() / 10.0.pow(state.decimals)
    updatePointFromCommand(state, command, factor)

    var result = board
    for (rx in 0..<state.repeatCountX) {
        for (ry in 0..<state.repeatCountY) {
            val dx = rx * state.repeatOffsetX + state.point.x
            val dy = ry * state.repeatOffsetY + state.point.y
            // Adding the point's coordinates as an offset places the aperture, so its outline is
            // taken as centered on the origin.
            result = addArea(result, translatePaths(state.aperture, dx, dy), 0.0, state.dark)
        }
    }
    return result
}

/**
 * Applies the coordinate(s) present in an `X`/`Y` command (leaving any absent axis unchanged) to
 * [state]'s current point, scaled from file units to millimeters by [factor].
 */
private fun updatePointFromCommand(state: GerberState, command: String, factor: Double) {
    val xArg = getArgument(command, 'X')
    if (xArg.isNotEmpty()) state.point.x = parseCoordinateStrict(xArg, command) * factor
    val yArg = getArgument(command, 'Y')
    if (yArg.isNotEmpty()) state.point.y = parseCoordinateStrict(yArg, command) * factor
}

private fun parseCoordinateStrict(text: String, command: String): Double =
    text.toDoubleOrNull() ?: throw GerberFormatException("Invalid coordinate '$text' in: $command")

/**
 * Returns the path from the current point to the point given by `command` (a straight line or an
 * approximated arc, depending on the interpolation mode) and moves the current point there.
 */
fun lineToPath(state: GerberState, command: String): PathD {
    var newX = state.point.x
    var newY = state.point.y
    val factor = state.unitFactor() / 10.0.pow(state.decimals)
    val xArg = getArgument(command, 'X')
    if (xArg.isNotEmpty()) newX = parseCoordinateStrict(xArg, command) * factor
    val yArg = getArgument(command, 'Y')
    if (yArg.isNotEmpty()) newY = parseCoordinateStrict(yArg, command) * factor
    val startX = state.point.x
    val startY = state.point.y

    val result = if (state.interpolation == 0) {
        PathD.of(PointD(startX, startY), PointD(newX, newY))
    } else {
        val centerX = (getArgument(command, 'I').toDoubleOrNull() ?: 0.0) * factor
        val centerY = (getArgument(command, 'J').toDoubleOrNull() ?: 0.0) * factor
        // The radius is taken from the start offset. Each candidate center is scored by how far
        // the end point strays from that circle.
        val distanceSquared = centerX * centerX + centerY * centerY
        var bestMatch = Double.MAX_VALUE
        var bestStart = 0.0
        var bestFinish = 0.0
        var bestActualX = 0.0
        var bestActualY = 0.0

        // Keeps the candidate center whose circle passes closest to the end point.
        fun checkCenter(actualX: Double, actualY: Double) {
            var finish = atan2(newY - actualY, newX - actualX)
            val start = atan2(startY - actualY, startX - actualX)
            // The finish angle is shifted so the sweep increases for negative interpolation and
            // decreases for positive. Equal angles give a zero sweep.
            if (state.interpolation < 0 && start > finish) finish += 2 * PI
            else if (state.interpolation > 0 && start < finish) finish -= 2 * PI
            // In single-quadrant mode, candidates whose sweep exceeds this fixed limit are
            // rejected.
            if (state.multiQuadrant || abs(finish - start) <= 2.0420352248333655) {
                val dx = newX - actualX
                val dy = newY - actualY
                // A perfect candidate scores 0, because the end point lies exactly on the circle.
                val match = abs(dy * dy + dx * dx - distanceSquared)
                if (match < bestMatch) {
                    bestMatch = match
                    bestStart = start
                    bestFinish = finish
                    bestActualX = actualX
                    bestActualY = actualY
                }
            }
        }

        checkCenter(startX + centerX, startY + centerY)
        // In single-quadrant mode the offset signs are implicit, so every sign combination is tried.
        if (!state.multiQuadrant) {
            checkCenter(startX - centerX, startY + centerY)
            checkCenter(startX + centerX, startY - centerY)
            checkCenter(startX - centerX, startY - centerY)
        }

        // If no candidate passes, the arc degrades to a straight segment.
        if (bestMatch == Double.MAX_VALUE) {
            PathD.of(PointD(startX, startY), PointD(newX, newY))
        } else {
            val radius = sqrt(distanceSquared)
            val points = PathD()
            var angle = bestStart
            if (state.interpolation < 0) {
                // Sampling uses 0.1 rad steps and stops one step short of the finish. For a 0.35
                // rad sweep, points are taken at +0, +0.1 and +0.2, then the exact end point is
                // appended.
                while (angle + 0.1 < bestFinish) {
                    points.add(PointD(bestActualX + cos(angle) * radius, bestActualY + sin(angle) * radius))
                    angle += 0.1
                }
            } else {
                while (angle - 0.1 > bestFinish) {
                    points.add(PointD(bestActualX + cos(angle) * radius, bestActualY + sin(angle) * radius))
                    angle -= 0.1
                }
            }
            points.add(PointD(newX, newY))
            points
        }
    }
    // The current point is moved only after the path is built, because the path needs the old
    // start.
    state.point.x = newX
    state.point.y = newY
    return result
}
