/*
 * Clips open polylines against a rectangle and returns the pieces that stay inside it. execute
 * runs executeInternal on each qualifying path, which fills the inherited results list through
 * add. getPath then turns each fragment's circular OutPt2 ring into a Path64. results and edges
 * are shared per path and must be cleared before the next one.
 */
package clipper2.rectClip

import clipper2.core.Path64
import clipper2.core.Paths64
import clipper2.core.Point64
import clipper2.core.Rect64
import tangible.RefObject
import clipper2.Clipper

class RectClipLines(rect: Rect64?) : RectClip(rect!!) {

    fun execute(paths: Paths64): Paths64 {
        val result = Paths64()
        if (rect.isEmpty()) return result
        for (path in paths) {
            // A path needs at least one segment, so shorter ones yield nothing.
            if (path.size < 2) continue
            pathBounds = Clipper.getBounds(path)
            // Paths whose bounding box misses the rectangle are skipped without clipping.
            if (!rect.intersects(pathBounds!!)) continue
            executeInternal(path)
            for (op in results) {
                val tmp = getPath(op!!)
                if (tmp.isNotEmpty()) {
                    result.add(tmp)
                }
            }
            // Clearing here keeps fragments and edge lists from one path out of the next.
            results.clear()
            // cleanup edges
            for (i in 0..7) {
                edges[i].clear()
            }
        }
        return result
    }

    private fun getPath(op: OutPt2?): Path64 {
        var op1 = op
        val result = Path64()
        // A null fragment or a one-node ring yields an empty path, which execute drops.
        if (op1 == null || op1 == op1.next) return result
        op1 = op1.next
        result.add(op1!!.pt)
        var op2 = op1.next
        while (op2 != op1) {
            result.add(op2!!.pt)
            op2 = op2.next
        }
        return result
    }

    private fun executeInternal(path: Path64) {
        results.clear()
        if (path.size < 2 || rect.isEmpty()) return
        val prev = RefObject<Location?>(Location.INSIDE)
        // index is shared with getNextLocation, which advances it
        val i = RefObject<Int>(1)
        val highI = path.size - 1

        val loc = RefObject<Location?>(null)
        // If getLocation gives no answer for path[0], the scan below takes the location of the
        // first later point that does.
        if (!getLocation(rect, path[0], loc)) {
            while (i.argValue!! <= highI && !getLocation(rect, path[i.argValue!!], prev)) {
                i.argValue = i.argValue!! + 1
            }
            // No point gave a location, so every point is added as it is.
            if (i.argValue!! > highI) {
                for (pt in path) add(pt)
                return
            }
            if (prev.argValue === Location.INSIDE) loc.argValue =
                Location.INSIDE
            // The scan only chose a starting location; the main loop still walks from the second
            // point.
            i.argValue = 1
        }
        if (loc.argValue === Location.INSIDE) add(path[0])

        while (i.argValue!! <= highI) {
            prev.argValue = loc.argValue
            getNextLocation(path, loc, i, highI)
            if (i.argValue!! > highI) break
            val prevPt = path[i.argValue!! - 1]

            val crossingLoc = RefObject<Location?>(loc.argValue)
            val ip = Point64()
            // A segment with no intersection adds nothing, and i moves past it.
            if (!getIntersection(rectPath, path[i.argValue!!], prevPt, crossingLoc, ip)) {
                i.argValue = i.argValue!! + 1
                continue
            }
            // Entering the rect starts a new fragment.
            if (loc.argValue === Location.INSIDE) {
                add(ip, true)
                continue
            }
            // Both ends outside: intersecting in reverse gives the entry point, which starts a new
            // fragment before the exit.
            if (prev.argValue !== Location.INSIDE) {
                crossingLoc.argValue = prev.argValue
                val ip2 = Point64()

                getIntersection(rectPath, prevPt, path[i.argValue!!], crossingLoc, ip2)
                add(ip2, true)
                add(ip)
            } else {
                add(ip)
            }
        }
    }

}
