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

internal class GerberParser(private val mechanical: Boolean) {
    private val state = GerberState().also { registerBuiltinMacros(it) }

    private var board = PathsD()

    fun parse(content: String): PathsD {
        var chars = stripNonPrintable(content)

        var command = ""
        try {
            while (chars.isNotEmpty()) {
                var end = 0
                if (chars[0] == '%') {
                    end = chars.indexOf('%', 1)
                    if (end == -1)
                        throw GerberFormatException("Unterminated '%...%' block")
                    val block = chars.substring(1, end)

                    if (!block.endsWith("*"))
                        throw GerberFormatException("'%...%' block does not end with '*': $block")
                    command = block.substring(0, block.length - 1)
                } else {
                    end = chars.indexOf('*', 0)
                    if (end == -1)
                        throw GerberFormatException("Command is missing its terminating '*'")
                    command = chars.substring(0, end)
                }

                // The consumed command is dropped from the input before it runs, so a stop
                // discards only the unread text.
                chars = chars.substring(end + 1)

                // A true result means M00 or M02, and everything after it is ignored.
                if (executeCommand(command))
                    break
            }
        } catch (e: GerberFormatException) {
            throw GerberFormatException("Invalid command: $command (${e.message})")
        } catch (e: Exception) {
            // Other failures, such as indexing a one-letter "L" or "A" command, are reported with
            // the offending command.
            throw GerberFormatException("Invalid command: $command")
        }

        // A pending centerline is kept only if it has at least two points.
        state.currentCenterline?.let {
            if (it.size >= 2) state.centerlines.add(it)
        }
        state.currentCenterline = null

        return board
    }

    val centerlines: PathsD get() = state.centerlines


    private fun executeCommand(command: String): Boolean {
        val isGCode = command.startsWith("G")
        val g = getArgument(command, 'G').toIntOrNull() ?: -1
        // G01–G03 skip this branch so that they reach the final branch, where they can carry
        // coordinates in the same command.
        if (isGCode && g !in 1..3) {
            when (g) {
                1 -> state.interpolation = 0  // linear
                2 -> state.interpolation = 1  // clockwise arc
                3 -> state.interpolation = -1 // counterclockwise arc

                4 -> {} // comment

                36 -> { // region start
                    state.inRegion = true
                    state.regionPath = null
                }

                37 -> { // region end
                    // An empty command flushes the open region path without moving anywhere.
                    board = moveTo(state, board, "")
                    state.inRegion = false
                }

                54 -> { // tool select
                    // Legacy pre-RS-274X: "G54D11" selects tool 11, an aperture number (D10+).
                    val d = getArgument(command, 'D').toIntOrNull() ?: -1
                    // An unknown aperture number leaves the current aperture selected.
                    if (d >= 10) state.aperture = state.apertureOrFallback(d) ?: state.aperture
                }

                55 -> {} // prepare for flash

                57 -> {} // leg. file name, ignore

                70 -> state.inches = true  // leg. select inches
                71 -> state.inches = false // leg. select mms

                74 -> state.multiQuadrant = false  // leg. single quadrant mode
                75 -> state.multiQuadrant = true   // leg. multi quadrant mode

                90 -> {} // leg. absolute notation
                91 -> throw GerberFormatException("Incremental coordinates (G91) are not supported") // leg. incremental notation

                else -> {}
            }
        } else if (command.startsWith("L")) {
            when (command[1]) {
                'M', 'R', 'S' -> throw GerberFormatException("Unsupported load command: $command") // unsupported load commands

                'P' -> { // polarity dark/clear
                    if (command == "LPC") state.dark = false
                    else if (command == "LPD") state.dark = true
                    else throw GerberFormatException("Unsupported polarity command: $command")
                }

                else -> {}
            }
        } else if (command.startsWith("MO")) {
            // Format: MO(IN|MM) - set units
            if (command == "MOIN") state.inches = true
            else if (command == "MOMM") state.inches = false
            else throw GerberFormatException("Unsupported units command: $command")
        } else if (command.startsWith("M")) {
            // "M02" parses as 2, and a non-numeric suffix falls to the unsupported branch.
            when (command.substring(1).toIntOrNull() ?: -1) {
                0 -> return true // program stop
                1 -> {} // optional stop
                2 -> return true // end of file

                else -> throw GerberFormatException("Unsupported M-code: $command") // unsupported
            }
        } else if (command.startsWith("FS")) {
            // Format: FS(L|T)(A|I)(X|)(n)(m)Y(n)(m)
            if (!command.startsWith("FSLAX") || command.length != 10 ||
                command.substring(5, 7) != command.substring(8, 10)
            ) {
                throw GerberFormatException("Unsupported coordinate format command: $command") // unsupported format
            }

            state.decimals = command[9].digitToIntOrNull()
                ?: throw GerberFormatException("Invalid decimal digit count in: $command")
        } else if (command.startsWith("A")) {
            when (command[1]) {
                'B' -> throw GerberFormatException("Aperture blocks (AB) are not supported")
                'M' -> defineMacro(state, command.substring(2))

                'D' -> defineAperture(state, command.substring(3))

                else -> {}
            }
        } else if (command == "SR") {
            // A bare SR closes the step-and-repeat block, so later objects are placed once.
            state.repeatCountX = 1
            state.repeatCountY = 1
            state.repeatOffsetX = 0.0
            state.repeatOffsetY = 0.0
        } else if (command.startsWith("SR")) {
            // Format: SRX<n>Y<m>I<offset>J<offset>
            state.repeatCountX = getArgument(command, 'X').toIntOrNull()
                ?: throw GerberFormatException("Invalid step-and-repeat X count: $command")
            state.repeatCountY = getArgument(command, 'Y').toIntOrNull()
                ?: throw GerberFormatException("Invalid step-and-repeat Y count: $command")
            // Offsets are scaled by the unit factor, while the repeat counts stay plain integers.
            state.repeatOffsetX = (getArgument(command, 'I').toDoubleOrNull()
                ?: throw GerberFormatException("Invalid step-and-repeat I offset: $command")) * state.unitFactor()
            state.repeatOffsetY = (getArgument(command, 'J').toDoubleOrNull()
                ?: throw GerberFormatException("Invalid step-and-repeat J offset: $command")) * state.unitFactor()
        } else {
            // G-code in the same command as the coordinates fixes the interpolation mode.
            when (getArgument(command, 'G').toIntOrNull() ?: -1) {
                1 -> state.interpolation = 0  // linear
                2 -> state.interpolation = 1  // clockwise arc
                3 -> state.interpolation = -1 // counterclockwise arc
            }

            // flash or linear move with coordinates
            val x = getArgument(command, 'X').toIntOrNull()
            val y = getArgument(command, 'Y').toIntOrNull()

            // Any numeric X or Y counts as present, zero and negative coordinates included.
            val parametricInterp = x != null || y != null

            // if D code is not present but the coordinates are given,
            // add an implicit D01 command (linear interpolation)
            val code = getArgument(command, 'D').toIntOrNull() ?: (if (parametricInterp) 1 else -1)
            // D01 draws, D02 moves and D03 flashes, each returning the updated board. D10 and
            // above selects an aperture, and every other code is ignored.
            if (code in 1..3)
                board = when (code) {
                    1 -> lineTo(state, board, command, mechanical)
                    2 -> moveTo(state, board, command)
                    else -> flashAt(state, board, command)
                }
            else if (code >= 10) { // aperture select
                // An unknown aperture number leaves the current aperture selected.
                state.aperture = state.apertureOrFallback(code) ?: state.aperture
            }
        }

        return false
    }
}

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
