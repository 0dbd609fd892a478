// Stand-in for the Clipper2 library (the shared JTS machinery behind it), written on JTS for this project.
package clipper2

import clipper2.core.ClipType
import clipper2.core.FillRule
import clipper2.core.Path64
import clipper2.core.PathD
import clipper2.core.Point64
import clipper2.core.PointD
import clipper2.engine.PolyPath64
import clipper2.engine.PolyTree64
import clipper2.offset.EndType
import clipper2.offset.JoinType
import org.locationtech.jts.algorithm.Orientation
import org.locationtech.jts.algorithm.PointLocation
import org.locationtech.jts.algorithm.RobustLineIntersector
import org.locationtech.jts.algorithm.locate.IndexedPointInAreaLocator
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineSegment
import org.locationtech.jts.geom.Location
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.PrecisionModel
import org.locationtech.jts.geom.util.PolygonExtracter
import org.locationtech.jts.index.ItemVisitor
import org.locationtech.jts.index.intervalrtree.SortedPackedIntervalRTree
import org.locationtech.jts.index.strtree.STRtree
import org.locationtech.jts.noding.FastNodingValidator
import org.locationtech.jts.noding.IntersectionAdder
import org.locationtech.jts.noding.MCIndexNoder
import org.locationtech.jts.noding.NodedSegmentString
import org.locationtech.jts.noding.SegmentString
import org.locationtech.jts.noding.snapround.SnapRoundingNoder
import org.locationtech.jts.operation.buffer.BufferOp
import org.locationtech.jts.operation.buffer.BufferParameters
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min

/** A closed ring without its closing point: counter-clockwise (positive area) for outer contours, clockwise for holes. */
internal typealias Ring = List<Coordinate>

/**
 * All work happens in double coordinates snapped to a grid of 1/scale (scale 10^precision for the
 * PathD API, 1 for the integer API); JTS's snap-rounding noder keeps the arrangement consistent.
 */
internal class Jts(val scale: Double) {
    val factory = GeometryFactory(PrecisionModel(scale))
    private val floating = GeometryFactory()

    fun snap(x: Double) = Math.round(x * scale) / scale + 0.0
    fun ofD(path: List<PointD>) = Array(path.size) { Coordinate(snap(path[it].x), snap(path[it].y)) }
    fun of64(path: List<Point64>) = Array(path.size) { Coordinate(path[it].x.toDouble(), path[it].y.toDouble()) }
    fun toD(c: Ring) = PathD(c.size).also { p -> c.forEach { p.add(PointD(it.x, it.y)) } }
    fun to64(c: Ring) = Path64(c.size).also { p -> c.forEach { p.add(Point64(Math.round(it.x), Math.round(it.y))) } }

    /** A noded segment (a < b) with the net number of subject/clip ring edges running along it from a to b. */
    private class Seg(val a: Coordinate, val b: Coordinate) { val count = IntArray(2) }
    private class Edge(val from: Coordinate, val to: Coordinate) { var used = false }

    /**
     * Clipper's boolean semantics. The rings of both operands are noded together; each noded
     * segment gets the winding numbers (per operand) of the areas on its two sides, and the
     * segments where the fill rule and clip type select exactly one side become the result's
     * boundary, directed with the selected area on the left. Those edges are then linked into rings.
     */
    fun boolean(subjects: List<Array<Coordinate>>, clips: List<Array<Coordinate>>, op: ClipType, rule: FillRule): List<Ring> {
        fun input() = ArrayList<SegmentString>().also { list ->
            listOf(subjects, clips).forEachIndexed { src, rings ->
                for (r in rings) if (r.size >= 3) list.add(NodedSegmentString(r + r[0], src))
            }
        }
        if (input().isEmpty()) return emptyList()
        // Plain noding with intersections rounded to the grid is enough unless rounding made new
        // crossings; then the (slower) snap-rounding noder does it properly.
        val fast = MCIndexNoder(IntersectionAdder(RobustLineIntersector().apply { setPrecisionModel(factory.precisionModel) }))
        fast.computeNodes(input())
        var noded: Collection<*> = fast.nodedSubstrings
        if (!FastNodingValidator(noded.map { it as SegmentString }).isValid) {
            val snapper = SnapRoundingNoder(factory.precisionModel)
            snapper.computeNodes(input())
            noded = snapper.nodedSubstrings
        }
        val segs = HashMap<LineSegment, Seg>()
        for (ss in noded) {
            ss as SegmentString
            val c = ss.coordinates
            for (i in 0 until c.size - 1) {
                if (c[i].equals2D(c[i + 1])) continue
                val forward = c[i] < c[i + 1]
                val key = if (forward) LineSegment(c[i], c[i + 1]) else LineSegment(c[i + 1], c[i])
                segs.getOrPut(key) { Seg(key.p0, key.p1) }.count[ss.data as Int] += if (forward) 1 else -1
            }
        }
        // Segments whose net count is zero separate areas of equal winding, so they are dropped.
        val live = segs.values.filter { it.count[0] != 0 || it.count[1] != 0 }
        val byY = SortedPackedIntervalRTree()
        val byX = SortedPackedIntervalRTree()
        for (s in live) {
            byY.insert(min(s.a.y, s.b.y), max(s.a.y, s.b.y), s)
            byX.insert(s.a.x, s.b.x, s)
        }
        fun selected(w: IntArray) = when (op) {
            ClipType.Intersection -> filled(w[0], rule) && filled(w[1], rule)
            ClipType.Union -> filled(w[0], rule) || filled(w[1], rule)
            ClipType.Difference -> filled(w[0], rule) && !filled(w[1], rule)
        }
        val edges = ArrayList<Edge>()
        for (s in live) {
            // Winding just beside the midpoint, found by a ray to +x (to +y for horizontal segments,
            // done as a +x ray in coordinates turned a quarter clockwise).
            val flat = s.a.y == s.b.y
            val m = Coordinate((s.a.x + s.b.x) / 2, (s.a.y + s.b.y) / 2)
            val w = IntArray(2)
            val visit = ItemVisitor { item ->
                val t = item as Seg
                if (t !== s) {
                    val d = crossing(t, m, flat)
                    w[0] += d * t.count[0]
                    w[1] += d * t.count[1]
                }
            }
            if (flat) byX.query(m.x, m.x, visit) else byY.query(m.y, m.y, visit)
            // w is the winding on the +x side (+y for horizontal segments); the left side of a->b
            // has winding count higher than the right side.
            val plusIsLeft = flat || s.b.y < s.a.y
            val left = if (plusIsLeft) w else IntArray(2) { w[it] + s.count[it] }
            val right = if (plusIsLeft) IntArray(2) { w[it] - s.count[it] } else w
            val inLeft = selected(left)
            if (inLeft != selected(right)) edges.add(if (inLeft) Edge(s.a, s.b) else Edge(s.b, s.a))
        }
        return link(edges)
    }

    /** +1/-1 when a +x ray from p crosses t upwards/downwards (in turned coordinates when [turned]). */
    private fun crossing(t: Seg, p: Coordinate, turned: Boolean): Int {
        val a = if (turned) Coordinate(t.a.y, -t.a.x) else t.a
        val b = if (turned) Coordinate(t.b.y, -t.b.x) else t.b
        val q = if (turned) Coordinate(p.y, -p.x) else p
        return when {
            a.y <= q.y && b.y > q.y && Orientation.index(a, b, q) == Orientation.LEFT -> 1
            b.y <= q.y && a.y > q.y && Orientation.index(a, b, q) == Orientation.RIGHT -> -1
            else -> 0
        }
    }

    private fun filled(w: Int, rule: FillRule) = when (rule) {
        FillRule.EvenOdd -> w % 2 != 0
        FillRule.NonZero -> w != 0
    }

    /**
     * Links directed boundary edges into rings. Where several edges leave a vertex, the one first
     * clockwise from the way back is taken (this walks around one area); a walk that passes a
     * vertex twice (a hole touching its outer contour) is then split there into simple rings.
     */
    private fun link(edges: List<Edge>): List<Ring> {
        val outgoing = HashMap<Coordinate, MutableList<Edge>>()
        for (e in edges) outgoing.getOrPut(e.from) { ArrayList(1) }.add(e)
        fun angle(from: Coordinate, to: Coordinate) = atan2(to.y - from.y, to.x - from.x)
        fun next(e: Edge): Edge? {
            val options = outgoing[e.to] ?: return null
            if (options.size == 1) return options[0]
            val back = angle(e.to, e.from)
            return options.minByOrNull { o ->
                val cw = (back - angle(o.from, o.to) + 4 * PI) % (2 * PI)
                if (cw == 0.0) 2 * PI else cw
            }
        }
        val rings = ArrayList<Ring>()
        for (start in edges) {
            if (start.used) continue
            val ring = ArrayList<Coordinate>()
            var e: Edge? = start
            while (e != null && !e.used) {
                e.used = true
                ring.add(e.from)
                e = next(e)
            }
            if (e === start) rings.addAll(splitAtRepeats(ring))
        }
        return rings
    }

    private fun splitAtRepeats(walk: List<Coordinate>): List<Ring> {
        val out = ArrayList<Ring>()
        val stack = ArrayList<Coordinate>()
        val at = HashMap<Coordinate, Int>()
        for (c in walk + walk[0]) {
            val i = at[c]
            if (i != null) {
                val loop = stack.subList(i, stack.size)
                if (loop.size >= 3) out.add(ArrayList(loop))
                loop.forEach { at.remove(it) }
                loop.clear()
            }
            at[c] = stack.size
            stack.add(c)
        }
        return out
    }

    /** The area the rings enclose under the fill rule, as outer rings and holes. */
    fun region(rings: List<Array<Coordinate>>, rule: FillRule) = boolean(rings, emptyList(), ClipType.Union, rule)

    /** For each ring, the index of the smallest ring around it, or -1. */
    private fun nest(rings: List<Ring>): IntArray {
        val areas = DoubleArray(rings.size) { abs(signedArea(rings[it])) }
        val envs = rings.map { r -> Envelope().also { env -> r.forEach { env.expandToInclude(it) } } }
        val closed = rings.map { (it + it[0]).toTypedArray() }
        val parent = IntArray(rings.size) { -1 }
        val done = ArrayList<Int>()
        for (i in rings.indices.sortedByDescending { areas[it] }) {
            // The midpoint of a ring's own edge lies on no other ring (the edges are noded and distinct).
            val r = rings[i]
            val probe = Coordinate((r[0].x + r[1].x) / 2, (r[0].y + r[1].y) / 2)
            parent[i] = done.lastOrNull { envs[it].contains(probe) && PointLocation.locateInRing(probe, closed[it]) == Location.INTERIOR } ?: -1
            done.add(i)
        }
        return parent
    }

    fun geometry(rings: List<Ring>): Geometry {
        val parent = nest(rings)
        val holes = rings.indices.groupBy { parent[it] }
        fun lr(i: Int) = factory.createLinearRing((rings[i] + rings[i][0]).toTypedArray())
        val polys = rings.indices.filter { signedArea(rings[it]) > 0 }.map { i ->
            factory.createPolygon(lr(i), holes[i].orEmpty().map { lr(it) }.toTypedArray())
        }
        return factory.createMultiPolygon(polys.toTypedArray())
    }

    /** Outer contours at the top of the tree, their holes below them, islands inside holes below the holes. */
    fun fillTree(rings: List<Ring>, tree: PolyTree64) {
        tree.clear()
        val parent = nest(rings)
        val nodes = arrayOfNulls<PolyPath64>(rings.size)
        fun node(i: Int): PolyPath64? {
            nodes[i]?.let { return it }
            val under = if (parent[i] < 0) tree else node(parent[i]) ?: return null
            val c = clean(rings[i]) ?: return null
            return under.addChild(to64(c)).also { nodes[i] = it }
        }
        rings.indices.sortedBy { rings[it].min() }.forEach { node(it) }
    }

    /** Rings from JTS polygons, oriented the Clipper way. */
    fun rings(g: Geometry): List<Ring> = PolygonExtracter.getPolygons(g).flatMap { p ->
        p as Polygon
        (listOf(p.exteriorRing) + List(p.numInteriorRing) { p.getInteriorRingN(it) }).mapIndexed { k, lr ->
            val c = lr.coordinates.toList().dropLast(1)
            if ((signedArea(c) > 0) == (k == 0)) c else c.reversed()
        }
    }

    /** Rings for output: collinear and repeated points removed, degenerate rings dropped, in a stable order. */
    fun output(rings: List<Ring>): List<Ring> = rings.mapNotNull { clean(it) }.sortedBy { it[0] }

    private fun clean(ring: Ring): Ring? {
        val out = ArrayList<Coordinate>()
        for (c in ring) {
            out.add(c)
            while (out.size >= 3 && collinear(out[out.size - 3], out[out.size - 2], out[out.size - 1])) out.removeAt(out.size - 2)
        }
        while (out.size >= 3) {
            val n = out.size
            if (collinear(out[n - 2], out[n - 1], out[0])) out.removeAt(n - 1)
            else if (collinear(out[n - 1], out[0], out[1])) out.removeAt(0)
            else break
        }
        if (out.size < 3) return null
        val first = out.indices.minBy { out[it] }
        return out.subList(first, out.size) + out.subList(0, first)
    }

    private fun collinear(a: Coordinate, b: Coordinate, c: Coordinate): Boolean {
        fun g(v: Double) = Math.round(v * scale)
        return (g(b.x) - g(a.x)) * (g(c.y) - g(a.y)) == (g(b.y) - g(a.y)) * (g(c.x) - g(a.x))
    }

    /**
     * Cuts open lines where they cross the region's boundary and keeps, in the lines' own order and
     * direction, the pieces inside (or on) the region when [inside], else the pieces outside it.
     */
    fun clipLines(lines: List<Array<Coordinate>>, region: List<Ring>, inside: Boolean): List<Ring> {
        val out = ArrayList<MutableList<Coordinate>>()
        val index = STRtree()
        for (r in region) for (i in r.indices) {
            val a = r[i]
            val b = r[(i + 1) % r.size]
            index.insert(Envelope(a, b), LineSegment(a, b))
        }
        val locator = if (region.isEmpty()) null else IndexedPointInAreaLocator(geometry(region))
        val li = RobustLineIntersector()
        for (line in lines) {
            var piece: MutableList<Coordinate>? = null
            for (i in 0 until line.size - 1) {
                val a = line[i]
                val b = line[i + 1]
                if (a.equals2D(b)) continue
                val ts = arrayListOf(0.0, 1.0)
                index.query(Envelope(a, b)) { item ->
                    val s = item as LineSegment
                    li.computeIntersection(a, b, s.p0, s.p1)
                    for (k in 0 until li.intersectionNum) ts.add(LineSegment(a, b).projectionFactor(li.getIntersection(k)))
                }
                val cuts = ts.filter { it in 0.0..1.0 }.distinct().sorted()
                for (k in 0 until cuts.size - 1) {
                    val p0 = at(a, b, cuts[k])
                    val p1 = at(a, b, cuts[k + 1])
                    if (p0.equals2D(p1)) continue
                    val loc = locator?.locate(Coordinate((p0.x + p1.x) / 2, (p0.y + p1.y) / 2)) ?: Location.EXTERIOR
                    if ((loc != Location.EXTERIOR) != inside) {
                        piece = null
                        continue
                    }
                    val cur = piece ?: mutableListOf(p0).also { piece = it; out.add(it) }
                    if (!cur.last().equals2D(p1)) cur.add(p1)
                }
            }
        }
        return out.filter { it.size >= 2 }
    }

    private fun at(a: Coordinate, b: Coordinate, t: Double) = when (t) {
        0.0 -> a
        1.0 -> b
        else -> Coordinate(snap(a.x + (b.x - a.x) * t), snap(a.y + (b.y - a.y) * t))
    }

    /**
     * Offsets closed areas (the rings under NonZero) by delta, or buffers open lines and single
     * points with |delta| on each side.
     */
    fun inflate(paths: List<Array<Coordinate>>, delta: Double, jt: JoinType, et: EndType, miterLimit: Double): List<Ring> {
        val params = BufferParameters()
        params.quadrantSegments = 12 // about 50 segments per full circle
        params.joinStyle = if (jt == JoinType.Round) BufferParameters.JOIN_ROUND else BufferParameters.JOIN_MITRE
        // Clipper's square join cuts the corner off at one delta from the vertex: a mitre limit of 1.
        params.mitreLimit = if (jt == JoinType.Square) 1.0 else max(miterLimit, 1.0)
        params.endCapStyle = if (et == EndType.Butt) BufferParameters.CAP_FLAT else BufferParameters.CAP_ROUND
        // Buffered in floating precision, then snapped: buffering on the grid can drop holes.
        fun buffer(g: Geometry, d: Double) =
            rings(BufferOp.bufferOp(floating.createGeometry(g), d, params)).map { r -> r.map { Coordinate(snap(it.x), snap(it.y)) } }
        if (et == EndType.Polygon) {
            val area = region(paths.toList(), FillRule.NonZero)
            return if (delta == 0.0 || area.isEmpty()) area else buffer(geometry(area), delta)
        }
        val parts = paths.filter { it.isNotEmpty() }.map { c ->
            if (c.all { it.equals2D(c[0]) }) factory.createPoint(c[0]) else factory.createLineString(c)
        }
        if (parts.isEmpty() || delta == 0.0) return emptyList()
        return buffer(factory.buildGeometry(parts), abs(delta))
    }

    companion object {
        fun signedArea(c: List<Coordinate>): Double {
            var a = 0.0
            for (i in c.indices) {
                val p = c[if (i == 0) c.size - 1 else i - 1]
                a += (p.x - c[i].x) * (p.y + c[i].y)
            }
            return a / 2
        }
    }
}
