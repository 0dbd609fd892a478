// Stand-in for campskeleton's org.twak.camp (Corner, Edge, Machine, Skeleton), for this project.
// It approximates a straight skeleton with a medial axis: the outline is densified, JTS builds the
// Delaunay triangulation of the samples, and the dual Voronoi edges between samples that are not
// neighbours along the outline, with both ends inside the polygon, form the ridge graph.
package org.twak.camp

import javax.vecmath.Point3d
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan
import org.locationtech.jts.algorithm.locate.IndexedPointInAreaLocator
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Location
import org.locationtech.jts.geom.Triangle
import org.locationtech.jts.operation.distance.IndexedFacetDistance
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder
import org.locationtech.jts.triangulate.quadedge.QuadEdge
import org.locationtech.jts.triangulate.quadedge.QuadEdgeSubdivision
import org.twak.utils.collections.Loop

class Corner(val x: Double, val y: Double)

/** Slope of an outline edge: ridge heights are distance inward × tan([angle]) (radians). */
class Machine(val angle: Double)

class Edge(val start: Corner, val end: Corner) {
    var machine = Machine(Math.PI / 4)
    val length get() = hypot(end.x - start.x, end.y - start.y)
}

/**
 * Ridge graph of the polygon whose first loop is the outline and whose other loops are holes;
 * [ignored] is accepted for the caller's sake and unused. After [skeleton], [output] holds one
 * face, keyed by the first edge, whose `results.map` maps every ridge node (z = height > 0) to
 * its neighbours.
 */
class Skeleton(private val loops: List<Loop<Edge>>, @Suppress("UNUSED_PARAMETER") ignored: Boolean) {
    class Results { val map = LinkedHashMap<Point3d, MutableSet<Point3d>>() }
    class Face(val edge: Edge) { val results = Results() }
    class Output { val faces = LinkedHashMap<Edge, Face>() }

    val output = Output()

    /** An outline sample: its ring, index and arc position along the ring, its edge and its
     * position `t` (0 until 1) along that edge. */
    private class Sample(val ring: Int, val index: Int, val arc: Double, val edge: Edge, val t: Double)

    private val rings = loops.map { it.toList() }.filter { it.size >= 3 }
    private val ringLengths = rings.map { r -> r.sumOf { it.length } }

    /** Samples every edge at the positions [at] gives; tiny deterministic offsets keep JTS's
     * Delaunay triangulation valid where many samples are (nearly) collinear. */
    private fun sample(at: (Edge) -> List<Double>): HashMap<Coordinate, Sample> {
        val out = HashMap<Coordinate, Sample>()
        rings.forEachIndexed { r, ring ->
            var index = 0; var arc = 0.0
            for (e in ring) {
                val ts = at(e)
                val nudge = 1e-6 * e.length / ts.size
                for (t in ts) {
                    val a = index * 2.399963229728653; val f = (index * 0.6180339887498949) % 1.0
                    val c = Coordinate(e.start.x + (e.end.x - e.start.x) * t + cos(a) * nudge * f,
                        e.start.y + (e.end.y - e.start.y) * t + sin(a) * nudge * f)
                    out[c] = Sample(r, index++, arc + e.length * t, e, t)
                }
                arc += e.length
            }
        }
        return out
    }

    /** Positions dividing an edge into [n] equal pieces. */
    private fun even(n: Int) = List(n) { it.toDouble() / n }

    private fun triangulate(samples: Map<Coordinate, Sample>): QuadEdgeSubdivision =
        DelaunayTriangulationBuilder().apply { setSites(samples.keys) }.getSubdivision()

    /** Primary Delaunay edges between two outline samples, with those samples. */
    private fun QuadEdgeSubdivision.sampleEdges(samples: Map<Coordinate, Sample>) =
        getPrimaryEdges(false).filterIsInstance<QuadEdge>().mapNotNull { e ->
            val a = samples[e.orig().coordinate] ?: return@mapNotNull null
            val b = samples[e.dest().coordinate] ?: return@mapNotNull null
            Triple(e, a, b)
        }

    fun skeleton() {
        if (rings.isEmpty()) return
        val gf = GeometryFactory()
        val polygon = rings.map { r -> gf.createLinearRing((r.map { Coordinate(it.start.x, it.start.y) } + Coordinate(r[0].start.x, r[0].start.y)).toTypedArray()) }
            .let { gf.createPolygon(it[0], it.drop(1).toTypedArray()) }
        val perimeter = polygon.length
        if (polygon.area <= 0.0 || perimeter <= 0.0) return
        // First pass: a fifth of the mean width (2 × area / perimeter), at most ~20000 samples.
        val minStep = perimeter / 20_000
        val step = max(2 * polygon.area / perimeter / 5, minStep)
        fun pieces(e: Edge) = max(1, ceil(e.length / step).toInt())
        var samples = sample { even(pieces(it)) }
        // Second pass: where a Delaunay edge crosses a narrower part (it is much shorter than the way
        // round the outline), the pieces next to its ends are resampled at a quarter of its length.
        val localStep = HashMap<Pair<Edge, Int>, Double>()
        for ((e, a, b) in triangulate(samples).sampleEdges(samples)) {
            val along = if (a.ring != b.ring) Double.MAX_VALUE else abs(a.arc - b.arc).let { min(it, ringLengths[a.ring] - it) }
            val width = e.orig().coordinate.distance(e.dest().coordinate)
            if (along > 2 * width && width < 4 * step) for (s in listOf(a, b)) {
                val j = Math.round(s.t * pieces(s.edge)).toInt()
                for (key in listOf(s.edge to j - 1, s.edge to j)) localStep[key] = min(localStep[key] ?: step, max(width / 4, minStep))
            }
        }
        if (localStep.isNotEmpty()) samples = sample { e ->
            val n = pieces(e)
            (0 until n).flatMap { j -> even(ceil(e.length / n / (localStep[e to j] ?: step)).toInt()).map { (j + it) / n } }
        }
        val subdivision = triangulate(samples)
        val ringSizes = IntArray(rings.size).also { sizes -> samples.values.forEach { sizes[it.ring]++ } }

        // One node per Delaunay triangle (the face left of e), at its circumcentre; its index is kept
        // as the data of the triangle's three edges.
        val centres = ArrayList<Coordinate>()
        val slopes = ArrayList<Double>()
        fun node(e: QuadEdge): Int? {
            val tri = listOf(e, e.lNext(), e.lNext().lNext())
            if (tri.any { subdivision.isFrameEdge(it) }) return null
            (e.data as? Int)?.let { return it }
            centres.add(Triangle.circumcentreDD(tri[0].orig().coordinate, tri[1].orig().coordinate, tri[2].orig().coordinate))
            slopes.add(tan((samples[e.orig().coordinate]?.edge?.machine ?: Machine(Math.PI / 4)).angle))
            tri.forEach { it.data = centres.size - 1 }
            return centres.size - 1
        }
        val links = ArrayList<Triple<Int, Int, Double>>()
        for ((e, a, b) in subdivision.sampleEdges(samples)) {
            // Samples next to each other on the outline: their Voronoi edge crosses the outline.
            val n = ringSizes[a.ring]
            if (a.ring == b.ring && ((a.index - b.index + n) % n).let { it == 1 || it == n - 1 }) continue
            links.add(Triple(node(e) ?: continue, node(e.sym()) ?: continue, e.orig().coordinate.distance(e.dest().coordinate)))
        }

        // Contract Voronoi edges under 1% of their Delaunay edge (from near-cocircular samples).
        val parent = IntArray(centres.size) { it }
        fun root(i: Int): Int { var j = i; while (parent[j] != j) j = parent[j]; return j }
        for ((a, b, width) in links) if (centres[a].distance(centres[b]) <= 0.01 * width) parent[root(a)] = root(b)
        val inside = IndexedPointInAreaLocator(polygon)
        val distance = IndexedFacetDistance(polygon.boundary)
        val points = HashMap<Int, Point3d?>()
        fun point(i: Int): Point3d? = points.getOrPut(root(i)) {
            val c = centres[root(i)]
            if (inside.locate(c) != Location.INTERIOR) null
            else Point3d(c.x, c.y, distance.distance(gf.createPoint(c)) * slopes[root(i)])
        }
        val face = Face(rings[0][0])
        for ((a, b) in links) {
            if (root(a) == root(b)) continue
            val p = point(a) ?: continue
            val q = point(b) ?: continue
            face.results.map.getOrPut(p) { LinkedHashSet() }.add(q)
            face.results.map.getOrPut(q) { LinkedHashSet() }.add(p)
        }
        output.faces[face.edge] = face
    }
}
