// Stand-in for the Clipper2 library (base of the project's RectClipLines), written on JTS for this project.
package clipper2.rectClip

import clipper2.core.Path64
import clipper2.core.Point64
import clipper2.core.Rect64
import tangible.RefObject

/**
 * Shared state and helpers for clipping paths to an axis-aligned rectangle. Output paths are
 * circular lists of [OutPt2]; each entry of [results] is the last point added to its path.
 * Points on the rectangle's edge count as inside it.
 */
open class RectClip(rect: Rect64) {
    /** Where a point lies: inside the closed rectangle, or in one of four convex outer zones. */
    enum class Location { LEFT, TOP, RIGHT, BOTTOM, INSIDE }

    class OutPt2(var pt: Point64) {
        var next: OutPt2? = null
        var prev: OutPt2? = null
    }

    protected val rect: Rect64 = rect
    protected val rectPath: Path64 = rect.asPath()
    protected var pathBounds: Rect64? = null
    protected val results = ArrayList<OutPt2?>()
    /** Kept for subclasses that sort output points by rectangle edge; unused by line clipping. */
    protected val edges: Array<ArrayList<OutPt2?>> = Array(8) { ArrayList() }

    /** Appends [pt] to the current output path (skipping repeats), or starts a new path with it. */
    protected fun add(pt: Point64, startingNewPath: Boolean = false): OutPt2 {
        val last = results.lastOrNull()
        if (!startingNewPath && last != null && last.pt == pt) return last
        val op = OutPt2(Point64(pt))
        if (startingNewPath || last == null) {
            op.next = op
            op.prev = op
            results.add(op)
        } else {
            op.next = last.next
            op.prev = last
            last.next!!.prev = op
            last.next = op
            results[results.size - 1] = op
        }
        return op
    }

    private fun locate(rec: Rect64, pt: Point64) = when {
        pt.x < rec.left -> Location.LEFT
        pt.x > rec.right -> Location.RIGHT
        pt.y < rec.top -> Location.TOP
        pt.y > rec.bottom -> Location.BOTTOM
        else -> Location.INSIDE
    }

    /** Sets [loc] to where [pt] lies. Edge points count as inside, so the location is always resolved (true). */
    protected fun getLocation(rec: Rect64, pt: Point64, loc: RefObject<Location?>): Boolean {
        loc.argValue = locate(rec, pt)
        return true
    }

    /**
     * Advances [i] to the first point (up to [highI]) whose location differs from [loc], and sets
     * [loc] to it. Points passed while inside are added to the output.
     */
    protected fun getNextLocation(path: Path64, loc: RefObject<Location?>, i: RefObject<Int>, highI: Int) {
        val start = loc.argValue
        var k = i.argValue!!
        while (k <= highI) {
            val here = locate(rect, path[k])
            if (here != start) {
                loc.argValue = here
                break
            }
            if (here == Location.INSIDE) add(path[k])
            k++
        }
        i.argValue = k
    }

    /**
     * Where segment [p]–[p2] meets the boundary of the rectangle given by [rectPath], at the
     * crossing nearest to [p] (for [p] inside: where the segment leaves towards [p2]). Writes it
     * to [ip], sets [loc] to the side crossed, and returns false when the segment misses the
     * rectangle.
     */
    protected fun getIntersection(rectPath: Path64, p: Point64, p2: Point64, loc: RefObject<Location?>, ip: Point64): Boolean {
        val left = rectPath[0].x.toDouble()
        val top = rectPath[0].y.toDouble()
        val right = rectPath[2].x.toDouble()
        val bottom = rectPath[2].y.toDouble()
        val dx = (p2.x - p.x).toDouble()
        val dy = (p2.y - p.y).toDouble()
        // Liang-Barsky: the part of the segment inside the rectangle is t0..t1, from p (t = 0).
        var t0 = 0.0
        var t1 = 1.0
        for ((q, d) in listOf(p.x - left to -dx, right - p.x to dx, p.y - top to -dy, bottom - p.y to dy)) {
            if (d == 0.0) {
                if (q < 0) return false
                continue
            }
            val t = q / d
            if (d < 0) t0 = maxOf(t0, t) else t1 = minOf(t1, t)
        }
        if (t0 > t1) return false
        val pInside = p.x >= left && p.x <= right && p.y >= top && p.y <= bottom
        val t = if (pInside) t1 else t0
        ip.x = Math.round(p.x + dx * t)
        ip.y = Math.round(p.y + dy * t)
        loc.argValue = when {
            ip.x <= rectPath[0].x -> Location.LEFT
            ip.x >= rectPath[2].x -> Location.RIGHT
            ip.y <= rectPath[0].y -> Location.TOP
            else -> Location.BOTTOM
        }
        return true
    }
}
