package com.zenrarex.jvelaser.io.gerber

import clipper2.core.FillRule
import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD
import clipper2.offset.EndType
import clipper2.offset.JoinType
import com.zenrarex.jvelaser.geometry.rotatePaths
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import clipper2.Clipper

    /**
     * The even-odd fill rule applies to every union and difference on the board.
     */
    val GERBER_FILL_RULE: FillRule = FillRule.EvenOdd

    /** Decimal digits of precision used by Gerber polygon clipping. */
    const val GERBER_PRECISION = 4

    /**
     * Adds [area], rotated by [angleDegrees], to [board] when [add] is `true`, or cuts it from
     * [board] otherwise. An empty [area] leaves [board] unchanged.
     */
    fun addArea(board: PathsD, area: PathsD, angleDegrees: Double, add: Boolean): PathsD {
        // The early return hands back the same board instance.
        if (area.isEmpty()) return board
        val area = if (angleDegrees != 0.0) rotatePaths(area, angleDegrees) else area
        // With an empty board, adding returns area itself without clipping, and cutting leaves the
        // board empty.
        return if (!board.isEmpty() && add)
            Clipper.union(board, area, GERBER_FILL_RULE, GERBER_PRECISION)
        else if (!board.isEmpty() && !add)
            Clipper.difference(board, area, GERBER_FILL_RULE, GERBER_PRECISION)
        else if (add) area
        else board
    }

    /** Returns every path of [paths] shifted by ([dx], [dy]); [paths] itself when both are zero. */
    fun translatePaths(paths: PathsD, dx: Double, dy: Double): PathsD {
        // The input instance is returned here, so callers must not mutate the result when both
        // offsets are zero.
        if (dx == 0.0 && dy == 0.0) return paths
        val result = PathsD()
        for (path in paths) {
            val out = PathD()
            for (point in path) out.add(PointD(point.x + dx, point.y + dy))
            result.add(out)
        }
        return result
    }

    /** A Gerber circle flash: a disc of diameter [diameterMm] at [x], [y] (both millimeters). */
    fun gerberCircle(diameterMm: Double, x: Double, y: Double): PathsD {
        if (diameterMm <= 0.0) return PathsD()
        val center = PathsD.of(PathD.of(PointD(x, y)))
        // Inflating a one-point path with round ends by the radius produces a disc. The value 2.0
        // is the miter limit.
        return Clipper.inflatePaths(center, diameterMm / 2.0, JoinType.Round, EndType.Round, 2.0, GERBER_PRECISION)
    }

    /**
     * The region swept by a stroke of width [widthMm] between ([x1], [y1]) and ([x2], [y2]),
     * with square joins and butt ends.
     */
    fun gerberLine(widthMm: Double, x1: Double, y1: Double, x2: Double, y2: Double): PathsD {
        if (widthMm <= 0.0) return PathsD()
        val segment = PathsD.of(PathD.of(PointD(x1, y1), PointD(x2, y2)))
        // Butt ends stop the stroke at the segment's end points, with no extension past them. Open
        // paths grow by delta on each side, so half the width is passed.
        return Clipper.inflatePaths(segment, widthMm / 2.0, JoinType.Square, EndType.Butt, 2.0, GERBER_PRECISION)
    }

    /** A Gerber rectangle flash centered at ([x], [y]) (millimeters), [widthMm] × [heightMm]. */
    fun gerberRect(widthMm: Double, heightMm: Double, x: Double, y: Double): PathsD {
        if (widthMm <= 0.0 || heightMm <= 0.0) return PathsD()
        // These are half-extents: a 2×1 rectangle at (0, 0) spans (−1, −0.5) to (1, 0.5).
        val w = widthMm / 2.0
        val h = heightMm / 2.0
        return PathsD.of(
            PathD.of(
                PointD(x - w, y - h),
                PointD(x + w, y - h),
                PointD(x + w, y + h),
                PointD(x - w, y + h),
            ),
        )
    }

    /** A closed outline built from the X, Y pairs of [arguments] that start at index 3. */
    fun gerberOutline(arguments: List<Double>): PathsD {
        // For example, 10 arguments give (10 − 4) / 2 = 3 points, read from indices 3 through 8.
        val points = (arguments.size - 4) / 2
        val shape = PathD()
        repeat(points) { shape.add(PointD(arguments[3 + it * 2], arguments[4 + it * 2])) }
        return PathsD.of(shape)
    }

    /** A regular polygon with [vertices] corners centered at ([x], [y]), given by its circumscribed
     * [diameterMm]. */
    fun gerberPolygon(vertices: Int, x: Double, y: Double, diameterMm: Double): PathsD {
        if (diameterMm <= 0.0 || vertices < 3) return PathsD()
        val radius = diameterMm / 2.0
        val path = PathD()
        repeat(vertices) {
            // The first vertex lies on the +X axis from the center.
            val angle = it * 2 * PI / vertices
            path.add(PointD(radius * cos(angle) + x, radius * sin(angle) + y))
        }
        return PathsD.of(path)
    }

    /**
     * A Gerber moiré centered at ([x], [y]): [circles] rings of [circleThicknessMm], separated by
     * [gapThicknessMm] and shrinking inward from [diameterMm], plus a cross of [crossLengthMm] ×
     * [crossThicknessMm] bars.
     */
    fun gerberMoire(
        x: Double, y: Double, diameterMm: Double,
        circleThicknessMm: Double, gapThicknessMm: Double, circles: Int,
        crossThicknessMm: Double, crossLengthMm: Double,
    ): PathsD {
        var target = PathsD()
        var outerDiameter = diameterMm
        repeat(circles) {
            // Each ring is an outer disc minus an inner one. For diameter 10, thickness 1 and gap
            // 1, the first ring spans 10→9 and the next starts at 8. Once the diameter reaches 0,
            // the circles are empty and the ring adds nothing.
            target = addArea(target, gerberCircle(outerDiameter, x, y), 0.0, true)
            outerDiameter -= circleThicknessMm
            target = addArea(target, gerberCircle(outerDiameter, x, y), 0.0, false)
            outerDiameter -= gapThicknessMm
        }
        // The cross is added after the rings, so its bars also fill the gaps between them.
        target = addArea(target, gerberRect(crossLengthMm, crossThicknessMm, x, y), 0.0, true)
        target = addArea(target, gerberRect(crossThicknessMm, crossLengthMm, x, y), 0.0, true)
        return target
    }

    /** A Gerber thermal centered at ([x], [y]): a ring between [outerDiameterMm] and
     * [innerDiameterMm], cut by two perpendicular gaps of [gapThicknessMm]. */
    fun gerberThermal(x: Double, y: Double, outerDiameterMm: Double, innerDiameterMm: Double, gapThicknessMm: Double): PathsD {
        var thermal = gerberCircle(outerDiameterMm, x, y)
        // An inner diameter of 0 or less cuts nothing, leaving a solid disc that only the gaps
        // split.
        thermal = addArea(thermal, gerberCircle(innerDiameterMm, x, y), 0.0, false)
        thermal = addArea(thermal, gerberRect(outerDiameterMm, gapThicknessMm, x, y), 0.0, false)
        thermal = addArea(thermal, gerberRect(gapThicknessMm, outerDiameterMm, x, y), 0.0, false)
        return thermal
    }
