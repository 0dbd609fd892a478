// Stand-in for the Clipper2 library (Minkowski sum), written on JTS for this project.
package clipper2

import clipper2.core.ClipType
import clipper2.core.FillRule
import clipper2.core.PathD
import clipper2.core.PathsD
import org.locationtech.jts.algorithm.ConvexHull
import org.locationtech.jts.geom.Coordinate
import kotlin.math.abs
import kotlin.math.pow

object Minkowski {
    /**
     * The area swept by [pattern] as its origin travels along [path] (closing back to the start
     * when [isClosed]): the pattern placed at every vertex plus, for each segment, the hull of the
     * two placements (or, for a non-convex pattern, each pattern edge swept along the segment).
     */
    fun sum(pattern: PathD, path: PathD, isClosed: Boolean, precision: Int = 2): PathsD {
        val jts = Jts(10.0.pow(precision))
        val shape = pattern.map { Coordinate(it.x, it.y) }
        val placed = path.map { p -> shape.map { Coordinate(jts.snap(it.x + p.x), jts.snap(it.y + p.y)) } }
        val hull = ConvexHull(shape.toTypedArray(), jts.factory).convexHull.area
        val convex = hull - abs(Jts.signedArea(shape)) <= 1e-6 * hull
        val rings = ArrayList<List<Coordinate>>(placed)
        val segments = if (isClosed && placed.size > 2) placed.indices.map { it to (it + 1) % placed.size }
        else (0 until placed.size - 1).map { it to it + 1 }
        for ((i, j) in segments) {
            val a = placed[i]
            val b = placed[j]
            if (convex) rings.add(ConvexHull((a + b).toTypedArray(), jts.factory).convexHull.coordinates.dropLast(1))
            else for (k in a.indices) {
                val n = (k + 1) % a.size
                rings.add(listOf(a[k], a[n], b[n], b[k]))
            }
        }
        // Each piece counts once whatever its orientation, so the union under NonZero is plain.
        val oriented = rings.map { r -> (if (Jts.signedArea(r) < 0) r.reversed() else r).toTypedArray() }
        val union = jts.boolean(oriented, emptyList(), ClipType.Union, FillRule.NonZero)
        return PathsD().also { out -> jts.output(union).forEach { out.add(jts.toD(it)) } }
    }
}
