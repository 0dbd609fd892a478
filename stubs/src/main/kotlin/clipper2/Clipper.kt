// Stand-in for the Clipper2 library (the Clipper facade functions), written on JTS for this project.
package clipper2

import clipper2.core.ClipType
import clipper2.core.FillRule
import clipper2.core.Path64
import clipper2.core.PathD
import clipper2.core.Paths64
import clipper2.core.PathsD
import clipper2.core.Point64
import clipper2.core.PointD
import clipper2.core.Rect64
import clipper2.core.RectD
import clipper2.engine.Clipper64
import clipper2.engine.ClipperD
import clipper2.engine.PointInPolygonResult
import clipper2.engine.PolyTree64
import clipper2.offset.EndType
import clipper2.offset.JoinType
import clipper2.rectClip.RectClipLines
import org.locationtech.jts.algorithm.PointLocation
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Location
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier
import kotlin.math.pow

/**
 * Boolean operations, offsetting and helpers. Results are rings with outer contours
 * counter-clockwise (positive area) and holes clockwise, without a repeated closing point.
 * Double-path operations round to `precision` decimals (2 unless given).
 */
object Clipper {
    fun booleanOp(clipType: ClipType, subject: PathsD, clip: PathsD?, fillRule: FillRule, precision: Int = 2): PathsD {
        val c = ClipperD(precision)
        c.addSubjects(subject)
        if (clip != null) c.addClips(clip)
        return PathsD().also { c.execute(clipType, fillRule, it) }
    }

    fun booleanOp(clipType: ClipType, subject: Paths64, clip: Paths64?, polytree: PolyTree64, fillRule: FillRule) {
        val c = Clipper64()
        c.addSubjects(subject)
        if (clip != null) c.addClips(clip)
        c.execute(clipType, fillRule, polytree)
    }

    fun union(subject: PathsD, fillRule: FillRule) = booleanOp(ClipType.Union, subject, null, fillRule)
    fun union(subject: PathsD, clip: PathsD?, fillRule: FillRule, precision: Int = 2) =
        booleanOp(ClipType.Union, subject, clip, fillRule, precision)
    fun intersect(subject: PathsD, clip: PathsD, fillRule: FillRule, precision: Int = 2) =
        booleanOp(ClipType.Intersection, subject, clip, fillRule, precision)
    fun difference(subject: PathsD, clip: PathsD, fillRule: FillRule, precision: Int = 2) =
        booleanOp(ClipType.Difference, subject, clip, fillRule, precision)

    /**
     * With [EndType.Polygon], grows the areas the paths enclose (NonZero) by [delta] (shrinks them
     * when negative; areas that vanish are dropped). With the open end types, buffers each path by
     * |delta| on each side; a single point with [EndType.Round] becomes a disc of radius |delta|.
     */
    fun inflatePaths(
        paths: PathsD, delta: Double, joinType: JoinType, endType: EndType,
        miterLimit: Double = 2.0, precision: Int = 2,
    ): PathsD {
        val jts = Jts(10.0.pow(precision))
        val rings = jts.inflate(paths.map { jts.ofD(it) }, delta, joinType, endType, miterLimit)
        return PathsD().also { out -> jts.output(rings).forEach { out.add(jts.toD(it)) } }
    }

    /** Signed area: positive for counter-clockwise paths (y axis up). */
    fun area(path: List<PointD>): Double {
        var a = 0.0
        for (i in path.indices) {
            val p = path[if (i == 0) path.size - 1 else i - 1]
            a += (p.x - path[i].x) * (p.y + path[i].y)
        }
        return a / 2
    }

    fun area(paths: PathsD) = paths.sumOf { area(it) }
    fun area(path: Path64) = area(scalePathD(path, 1.0))

    fun scalePath64(path: PathD, scale: Double) =
        Path64(path.size).also { out -> path.forEach { out.add(Point64(it.x * scale, it.y * scale)) } }
    fun scalePaths64(paths: PathsD, scale: Double) = Paths64(paths.size).also { out -> paths.forEach { out.add(scalePath64(it, scale)) } }
    fun scalePathD(path: Path64, scale: Double) =
        PathD(path.size).also { out -> path.forEach { out.add(PointD(it.x * scale, it.y * scale)) } }
    fun scalePathsD(paths: Paths64, scale: Double) = PathsD(paths.size).also { out -> paths.forEach { out.add(scalePathD(it, scale)) } }

    /** Bounds of the path; an empty path gives an empty rectangle at the origin. */
    fun getBounds(path: Path64): Rect64 {
        if (path.isEmpty()) return Rect64()
        return Rect64(path.minOf { it.x }, path.minOf { it.y }, path.maxOf { it.x }, path.maxOf { it.y })
    }

    /** Even-odd point location; points on an edge give [PointInPolygonResult.IsOn]. */
    fun pointInPolygon(pt: PointD, polygon: PathD): PointInPolygonResult {
        if (polygon.size < 3) return PointInPolygonResult.IsOutside
        val ring = (polygon + polygon[0]).map { Coordinate(it.x, it.y) }.toTypedArray()
        return when (PointLocation.locateInRing(Coordinate(pt.x, pt.y), ring)) {
            Location.INTERIOR -> PointInPolygonResult.IsInside
            Location.BOUNDARY -> PointInPolygonResult.IsOn
            else -> PointInPolygonResult.IsOutside
        }
    }

    /** Drops vertices that deviate less than [epsilon] from the simplified outline (Douglas-Peucker). */
    fun simplifyPath(path: PathD, epsilon: Double, isClosed: Boolean = false): PathD {
        if (path.size < 3) return PathD.copy(path)
        val pts = path.map { Coordinate(it.x, it.y) }.let { if (isClosed) it + it[0] else it }
        val line = GeometryFactory().createLineString(pts.toTypedArray())
        val c = DouglasPeuckerSimplifier.simplify(line, epsilon).coordinates.toMutableList()
        if (isClosed) {
            c.removeAt(c.size - 1)
            if (c.size < 3) return PathD()
        }
        return PathD(c.size).also { out -> c.forEach { out.add(PointD(it.x, it.y)) } }
    }

    fun simplifyPaths(paths: PathsD, epsilon: Double, isClosed: Boolean = false) =
        PathsD(paths.size).also { out -> paths.forEach { out.add(simplifyPath(it, epsilon, isClosed)) } }

    /** Clips open paths to the rectangle, on the grid of [precision] decimals, with the project's RectClipLines. */
    fun executeRectClipLines(rect: RectD, paths: PathsD, precision: Int = 2): PathsD {
        val scale = 10.0.pow(precision)
        val r = Rect64(Math.round(rect.left * scale), Math.round(rect.top * scale), Math.round(rect.right * scale), Math.round(rect.bottom * scale))
        if (r.isEmpty()) return PathsD()
        return scalePathsD(RectClipLines(r).execute(scalePaths64(paths, scale)), 1 / scale)
    }

    fun executeRectClipLines(rect: RectD, path: PathD, precision: Int = 2) = executeRectClipLines(rect, PathsD.of(path), precision)
}
