package com.zenrarex.jvelaser.slicing

import clipper2.core.ClipType
import clipper2.core.FillRule
import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD
import clipper2.engine.ClipperD
import com.zenrarex.jvelaser.geometry.pathLength
import com.zenrarex.jvelaser.geometry.vertexCentroid
import clipper2.Clipper
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Lines filling the thin regions of [gapArea].
 *
 * The area is first unioned (even-odd). Each resulting polygon with at least 3 vertices and an absolute area
 * of at least [minAreaMm2] is optionally simplified by [simplifyEpsilonMm] and turned into straight-skeleton
 * ridge lines ([skeletonRidgeLines], given [extendEachEndMm] and [minLeafBranchLengthMm]). When the skeleton
 * yields no lines, a chord through the polygon along its principal axis is used instead.
 *
 * [extendEachEndMm] lengthens each fallback chord's endpoints outward.
 */
fun gapFillLines(
    gapArea: PathsD,
    extendEachEndMm: Double = 0.0,
    minLeafBranchLengthMm: Double = 0.0,
    simplifyEpsilonMm: Double = 0.0,
    minAreaMm2: Double = 1e-6,
): PathsD {
    if (gapArea.isEmpty()) return PathsD()
    // Union first so overlapping or coincident rings become simple polygons.
    val clipper = ClipperD().apply { addSubjects(gapArea) }
    val unionArea = PathsD()
    val unionLines = PathsD()
    clipper.execute(ClipType.Union, FillRule.EvenOdd, unionArea, unionLines)

    val out = PathsD()
    for (areaPolygon in unionArea) {
        // Skip degenerate polygons: fewer than 3 vertices or negligible area.
        if (areaPolygon.size < 3 || abs(Clipper.area(areaPolygon)) < minAreaMm2) continue
        // The area test above uses the unsimplified polygon; only the skeleton and chord see the
        // simplified one.
        val p = if (simplifyEpsilonMm > 0) Clipper.simplifyPath(areaPolygon, simplifyEpsilonMm, false) else areaPolygon
        val branches = skeletonRidgeLines(p, extendEachEndMm, minLeafBranchLengthMm)
        if (branches.isNotEmpty()) {
            branches.forEach(out::add)
            continue
        }
        // No skeleton lines: fall back to a chord along the principal axis through the centroid.
        val chord = centeredChordThrough(p)
        // Only the fallback chord is extended here; skeleton lines receive extendEachEndMm
        // directly.
        if (chord != null) out.add(chord.extendBothEnds(extendEachEndMm))
    }
    return out
}

/** Extends both ends of the line outward by [extendMm]. */
private fun PathD.extendBothEnds(extendMm: Double): PathD {
    // The start is extended first; for a 2-point line the end call then measures its direction
    // from the new start, which points the same way.
    return extendEndOutward(extendEndOutward(this, true, extendMm), false, extendMm)
}

/**
 * Extends a single end of [line] (the start if [atStart], else the end) outward along its end tangent by
 * [extendMm]. Returns [line] unchanged when [extendMm] is not positive, the line has fewer than 2 points,
 * or the end segment has zero length.
 */
fun extendEndOutward(line: PathD, atStart: Boolean, extendMm: Double): PathD {
    if (extendMm <= 0.0 || line.size < 2) return line
    val end = if (atStart) line.first() else line.last()
    val adjacent = if (atStart) line[1] else line[line.size - 2]
    val length = hypot(end.x - adjacent.x, end.y - adjacent.y)
    if (length < 1e-9) return line // zero-length tangent
    // Steps outward along the end segment's unit direction; e.g. end (2,0), adjacent (0,0),
    // extendMm 1 gives (3,0).
    val newEnd = PointD(end.x + (end.x - adjacent.x) / length * extendMm, end.y + (end.y - adjacent.y) / length * extendMm)
    return PathD().apply {
        if (atStart) {
            add(newEnd)
            for (i in 1 until line.size) add(line[i])
        } else {
            for (i in 0 until line.size - 1) add(line[i])
            add(newEnd)
        }
    }
}

/**
 * Clips a long line through [polygon]'s vertex centroid along its principal axis (the x axis when there is
 * none) against the polygon, and returns the chord when the clip yields exactly one piece of non-negligible
 * length, or null otherwise.
 */
private fun centeredChordThrough(polygon: PathD): PathD? {
    val centroid = vertexCentroid(polygon)
    val (ux, uy) = polygon.principalAxis() ?: (1.0 to 0.0)
    // The extra 1 mm puts both ends strictly outside the polygon, so the clip alone decides where
    // the chord starts and stops.
    val halfLength = polygon.maxOf { hypot(it.x - centroid.x, it.y - centroid.y) } + 1.0 // a bit longer than the farthest vertex
    val longLine = PathD.of(
        PointD(centroid.x - ux * halfLength, centroid.y - uy * halfLength),
        PointD(centroid.x + ux * halfLength, centroid.y + uy * halfLength),
    )

    val clipper = ClipperD().apply {
        addOpenSubject(longLine)
        addClip(polygon)
    }
    val unusedClosed = PathsD()
    val interLines = PathsD()
    // The open long line comes back in interLines; the closed output stays empty.
    clipper.execute(ClipType.Intersection, FillRule.EvenOdd, unusedClosed, interLines)

    // Pass only a single segment: if the line crosses the polygon in several separate segments, none is returned.
    val chord = interLines.takeIf { it.size == 1 }?.let { it.first() }
    // Drop near-zero-length chords.
    return chord?.takeIf { pathLength(it, false) > 1e-6 }
}

/** The principal axis as a unit vector, or null for a perfectly isotropic/coincident point cloud. */
private fun PathD.principalAxis(): Pair<Double, Double>? {
    val centroid = vertexCentroid(this)
    var sxx = 0.0
    var syy = 0.0
    var sxy = 0.0
    for (p in this) {
        val dx = p.x - centroid.x
        val dy = p.y - centroid.y
        sxx += dx * dx
        syy += dy * dy
        sxy += dx * dy
    }
    // Null only when every vertex coincides with the centroid.
    if (sxx == 0.0 && syy == 0.0 && sxy == 0.0) return null // isotropic / coincident → caller defaults
    // Orientation of the major axis of the symmetric 2x2 covariance.
    val theta = 0.5 * Math.atan2(2.0 * sxy, sxx - syy)
    return cos(theta) to sin(theta)
}
