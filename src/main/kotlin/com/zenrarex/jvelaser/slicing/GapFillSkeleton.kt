package com.zenrarex.jvelaser.slicing

import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD
import clipper2.engine.PointInPolygonResult
import com.zenrarex.jvelaser.geometry.pathLength
import javax.vecmath.Point3d
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import org.twak.camp.Corner
import org.twak.camp.Edge
import org.twak.camp.Machine
import org.twak.camp.Skeleton
import org.twak.utils.collections.Loop
import clipper2.Clipper

private const val SKELETON_EDGE_ANGLE = Math.PI / 4.0 // 45°
private const val SKELETON_HEIGHT_EPS = 1e-9
private const val MIN_POINT_SEPARATION_MM = 1e-7
private const val JITTER_MAGNITUDE_MM = 1e-4

/** Canonicalised integer key for a skeleton node so that float round-trip noise doesn't produce duplicates. */
private data class NodeKey(val x: Long, val y: Long) : Comparable<NodeKey> {
    override fun compareTo(other: NodeKey): Int =
        x.compareTo(other.x).takeIf { it != 0 } ?: y.compareTo(other.y)
}

/**
 * Computes the straight skeleton of a simple polygon and returns the 2D
 * polylines of its ridge arcs inside it. Each returned [PathD] is a connected
 * polyline running between skeleton junctions (three or more arcs meet) and
 * leaf endpoints (only one arc terminates).
 *
 * Robust to numerical degeneracies: consecutive near-duplicate points are
 * collapsed, a failing build is retried with a tiny jitter, and if that also
 * fails an empty result is returned rather than throwing.
 *
 * [extendLeafEndsMm] extends leaf polyline ends outward by this many mm.
 *
 * [minLeafBranchLengthMm] controls how leaf arms branching from a hub are
 * handled. Arms at least this long are kept (with their leaf end extended).
 * Shorter arms are dropped, except when a hub has exactly two short arms: they
 * are replaced by a single leaf along their bisector, with their average
 * length, provided that leaf stays inside the polygon.
 */
fun skeletonRidgeLines(polygon: PathD, extendLeafEndsMm: Double, minLeafBranchLengthMm: Double): PathsD {
    if (polygon.size < 3) return PathsD()
    // Any exception from the library counts as a failed build; one jittered retry follows, then an
    // empty result.
    return runCatching { computeSkeletonRidgeLines(polygon, extendLeafEndsMm, minLeafBranchLengthMm, jitter = false) }
        .getOrElse {
            runCatching { computeSkeletonRidgeLines(polygon, extendLeafEndsMm, minLeafBranchLengthMm, jitter = true) }
                .getOrElse { PathsD() }
        }
}

private fun computeSkeletonRidgeLines(polygon: PathD, extendLeafEndsMm: Double, minLeafBranchLengthMm: Double, jitter: Boolean): PathsD {
    // The skeleton is always built from a counter-clockwise version of the polygon.
    val ccw = if (Clipper.area(polygon) < 0) polygon.reversed().pathDOf() else polygon
    val basePoints = ccw.dedupeConsecutive()
    val points = if (jitter) basePoints.jittered() else basePoints
    if (points.size < 3) return PathsD()

    val skeleton = Skeleton(
        points.map { Corner(it.x, it.y) }.let { corners ->
            Loop<Edge>().apply {
                corners.indices.forEach { i ->
                    append(Edge(corners[i], corners[(i + 1) % corners.size]).apply {
                        machine = Machine(SKELETON_EDGE_ANGLE)
                    })
                }
            }.singleton()
        },
        true
    )
    skeleton.skeleton()

    val ridgeEdges = extractRidgeEdges(skeleton)
    if (ridgeEdges.isEmpty()) return PathsD()
    // Passes the possibly jittered points so the inside test uses the same outline the skeleton
    // was built from.
    return tracePolylines(ridgeEdges, points.pathDOf(), extendLeafEndsMm, minLeafBranchLengthMm)
}

private fun List<PointD>.pathDOf(): PathD = PathD().also { out -> forEach { out.add(it) } }

/** Drops consecutive points closer than [MIN_POINT_SEPARATION_MM], including
 *  a last point that coincides with the first. */
private fun List<PointD>.dedupeConsecutive(): List<PointD> {
    val out = ArrayList<PointD>(size)
    for (p in this) {
        val last = out.lastOrNull()
        if (last == null || hypot(p.x - last.x, p.y - last.y) > MIN_POINT_SEPARATION_MM) out.add(p)
    }
    if (out.size > 1) {
        val first = out.first(); val last = out.last()
        // A closed input repeating its first point would give the skeleton a zero-length edge.
        if (hypot(first.x - last.x, first.y - last.y) <= MIN_POINT_SEPARATION_MM) out.removeAt(out.lastIndex)
    }
    return out
}

/** Tiny deterministic jitter (golden-angle spiral) used as a fallback when the
 *  exact input makes the skeleton build fail. */
private fun List<PointD>.jittered(): List<PointD> = mapIndexed { index, p ->
    val angle = index * 2.399963229728653
    PointD(p.x + cos(angle) * JITTER_MAGNITUDE_MM, p.y + sin(angle) * JITTER_MAGNITUDE_MM)
}

/** Walks the result graph of every face in [skeleton] and returns the unique
 *  3D edges (start, end) whose both endpoints lie above the ground plane. */
private fun extractRidgeEdges(skeleton: Skeleton): List<Pair<Point3d, Point3d>> {
    val seen = LinkedHashMap<Pair<NodeKey, NodeKey>, Pair<Point3d, Point3d>>()
    for (face in skeleton.output.faces.values) {
        for ((a, neighbours) in face.results.map) {
            // With every edge at 45°, node height equals distance inward, so z near zero marks the
            // polygon outline rather than interior ridges.
            if (a.z <= SKELETON_HEIGHT_EPS) continue // ground-frame edge, not a ridge
            for (b in neighbours) {
                if (b.z <= SKELETON_HEIGHT_EPS) continue
                val ka = nodeKey(a); val kb = nodeKey(b)
                // Orders the key pair so an edge met from either face as (a, b) or (b, a) is
                // stored once; the first-seen orientation is kept.
                seen.putIfAbsent(if (ka <= kb) ka to kb else kb to ka, a to b)
            }
        }
    }
    return seen.values.toList()
}

/**
 * Keys snap x and y to a 1e-6 mm grid and ignore z, so 1.2345674 becomes 1234567, and nodes at the
 * same spot but different heights merge into one.
 */
private fun nodeKey(p: Point3d): NodeKey = NodeKey(Math.round(p.x * 1_000_000), Math.round(p.y * 1_000_000))

private fun isPathInsidePolygon(path: PathD, polygon: PathD): Boolean =
    path.all {
        val result = Clipper.pointInPolygon(it, polygon)
        result == PointInPolygonResult.IsInside || result == PointInPolygonResult.IsOn
    }

/** Splits the set of ridge edges into maximal polylines that end at
 *  junction nodes (degree ≥ 3) or leaf nodes (degree 1). Pure cycles without
 *  any junction or leaf are broken at an edge so they still emit a polyline.
 *
 *  Polylines with both ends at leaves get both ends extended outward.
 *  Leaf arms hanging from a hub are collected per hub: long arms are kept with
 *  their leaf end extended, short arms (below [minLeafBranchLengthMm]) are
 *  dropped, except that exactly two short arms at a hub are replaced by a
 *  single bisector leaf (only when it stays inside the polygon). */
private fun tracePolylines(
    ridgeEdges: List<Pair<Point3d, Point3d>>,
    sourcePolygon: PathD,
    extendLeafEndsMm: Double,
    minLeafBranchLengthMm: Double
): PathsD {
    val coords = HashMap<NodeKey, PointD>()
    val adj = HashMap<NodeKey, MutableList<NodeKey>>()
    for ((a, b) in ridgeEdges) {
        val ka = nodeKey(a); val kb = nodeKey(b)
        // Two nodes that snap to one key would add a self-loop and inflate the degree.
        if (ka == kb) continue
        coords.putIfAbsent(ka, PointD(a.x, a.y))
        coords.putIfAbsent(kb, PointD(b.x, b.y))
        adj.getOrPut(ka) { ArrayList() }.add(kb)
        adj.getOrPut(kb) { ArrayList() }.add(ka)
    }
    val visited = HashSet<Pair<NodeKey, NodeKey>>()
    val out = PathsD()
    val leafArmsByHub = HashMap<NodeKey, MutableList<PathD>>()

    fun traceFrom(start: NodeKey, firstNeighbour: NodeKey) {
        val path = PathD().also { it.add(coords.getValue(start)); it.add(coords.getValue(firstNeighbour)) }
        visited.add(edgeId(start, firstNeighbour))
        var prev = start
        var cur = firstNeighbour
        while (true) {
            val neighbours = adj[cur] ?: break
            // Only degree-2 nodes are passed through; junctions and leaves end a trace.
            if (neighbours.size != 2) break // junction or leaf — stop here
            val next = neighbours.firstOrNull { it != prev } ?: break
            val id = edgeId(cur, next)
            // On a pure cycle the walk returns to an edge it already took, which ends the loop.
            if (id in visited) break
            visited.add(id)
            path.add(coords.getValue(next))
            prev = cur; cur = next
        }

        // Drop traces with vertices outside the polygon
        if (!isPathInsidePolygon(path, sourcePolygon)) return
        // Traces with no real length are dropped so they cannot become zero-length leaf arms.
        if (pathLength(path, false) <= 1e-6) return

        val startIsLeaf = degreeOf(adj, start) == 1
        val endIsLeaf = degreeOf(adj, cur) == 1
        when {
            startIsLeaf && endIsLeaf -> {
                // Both ends are leaves: extend each end outward.
                val startExtended = extendEndOutward(path, true, extendLeafEndsMm)
                out.add(extendEndOutward(startExtended, false, extendLeafEndsMm))
            }
            // Arms are stored from hub to leaf, so the last point is always the tip that gets
            // extended.
            startIsLeaf -> leafArmsByHub.getOrPut(cur) { ArrayList() }.add(path.reversed().pathDOf())
            endIsLeaf -> leafArmsByHub.getOrPut(start) { ArrayList() }.add(path)
            else -> out.add(path)
        }
    }

    // Start tracing from every non-degree-2 node so leaves and junctions anchor
    // the polylines we emit.
    for (node in adj.keys) {
        // Degree-2 nodes are skipped so every trace starts at a junction or leaf.
        if (degreeOf(adj, node) == 2) continue
        for (neighbour in adj.getValue(node)) {
            if (edgeId(node, neighbour) in visited) continue
            traceFrom(node, neighbour)
        }
    }
    // Anything still unvisited is a pure cycle — break it at the first ridge
    // edge so it emits as an open polyline along the cycle rather than a
    // self-closing ring.
    for ((a, b) in ridgeEdges) {
        val ka = nodeKey(a); val kb = nodeKey(b)
        if (ka == kb || edgeId(ka, kb) in visited) continue
        traceFrom(ka, kb)
    }

    // Filter and merge leaf arms collected per hub. Long arms
    // (≥ minLeafBranchLengthMm) are emitted with their leaf end extended. When
    // a hub has exactly two short arms, they are replaced by a single synthetic
    // leaf along their bisector — but only when that leaf stays inside the
    // polygon.
    for ((hub, arms) in leafArmsByHub) {
        // An arm exactly minLeafBranchLengthMm long counts as long.
        val (longArms, shortArms) = arms.partition { pathLength(it, false) >= minLeafBranchLengthMm }
        longArms.forEach { out.add(extendEndOutward(it, false, extendLeafEndsMm)) }
        if (shortArms.size == 2) {
            val a = shortArms[0]; val b = shortArms[1]
            val tipA = a[a.size - 1]; val tipB = b[b.size - 1]
            // A failed direction skips the rest of this hub, so both short arms are dropped.
            val dirA = unitVector(coords.getValue(hub), tipA) ?: continue
            val dirB = unitVector(coords.getValue(hub), tipB) ?: continue
            // Arms pointing in opposite directions sum to a zero vector, e.g. (1, 0) + (-1, 0),
            // and are dropped.
            val bisector = normalize(dirA.first + dirB.first, dirA.second + dirB.second) ?: continue
            // Arms of 2 mm and 4 mm give a 3 mm synthetic leaf.
            val syntheticLength = (pathLength(a, false) + pathLength(b, false)) / 2.0
            if (syntheticLength <= SKELETON_HEIGHT_EPS) continue
            val origin = coords.getValue(hub)
            val synthTip = PointD(
                origin.x + bisector.first * syntheticLength,
                origin.y + bisector.second * syntheticLength
            )
            val synthetic = PathD.of(origin, synthTip)
            // Only the hub and tip are tested, since the inside check looks at vertices alone.
            if (isPathInsidePolygon(synthetic, sourcePolygon))
                out.add(extendEndOutward(synthetic, false, extendLeafEndsMm))
        }
        // Any short arm that couldn't be merged is dropped entirely.
    }
    return out
}

private fun unitVector(from: PointD, to: PointD): Pair<Double, Double>? =
    normalize(to.x - from.x, to.y - from.y)

private fun normalize(dx: Double, dy: Double): Pair<Double, Double>? {
    val len = hypot(dx, dy)
    // Shorter vectors have no reliable direction, so the caller treats them as unusable.
    return if (len < SKELETON_HEIGHT_EPS) null else dx / len to dy / len
}

/**
 * A node absent from the graph has degree 0.
 */
private fun degreeOf(adj: HashMap<NodeKey, MutableList<NodeKey>>, node: NodeKey): Int = adj[node]?.size ?: 0

private fun edgeId(a: NodeKey, b: NodeKey): Pair<NodeKey, NodeKey> = if (a <= b) (a to b) else (b to a)
