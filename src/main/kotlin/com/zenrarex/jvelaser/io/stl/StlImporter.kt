package com.zenrarex.jvelaser.io.stl

import clipper2.core.ClipType
import clipper2.core.FillRule
import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD
import clipper2.engine.Clipper64
import clipper2.engine.PolyPath64
import clipper2.engine.PolyTree64
import clipper2.offset.EndType
import clipper2.offset.JoinType
import com.zenrarex.jvelaser.color.Argb
import com.zenrarex.jvelaser.model.FillDirection
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.PassSettings
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import clipper2.Clipper

/*
 * Equal filling: triangles whose three vertices fall into the same [StlLevelTable]
 * height level are grouped, each group is unioned into one region, and the levels
 * become fill layers from the top down. Each layer fills its region minus
 * everything already covered by the layers above it, so nothing is burnt twice.
 */
private const val DEFAULT_FOCUS_MM = 0.2

/** Regions whose area (mm²) does not exceed this are dropped as noise. */
private val MIN_FEATURE_AREA_MM2 = DEFAULT_FOCUS_MM * DEFAULT_FOCUS_MM

/**
 * Radius of the morphological close applied to each level's union, bridging
 * hairline gaps between the triangle pieces of one level.
 */
private const val CLOSE_RADIUS_MM = 0.05

/**
 * Lower bound on a level's height when deriving its speed, so levels at or near
 * zero height do not get an unbounded speed.
 */
private const val MIN_HEIGHT_FOR_SPEED_MM = 0.1

/** Decimal digits kept when scaling to Clipper64's integer grid for the
 *  significant-region filter. */
private const val SIGNIFICANCE_PRECISION = 4

/** One significant slice level: its index in the shared [StlLevelTable] height
 *  schedule, its mean vertex height in mm, and the closed, significant region
 *  of its triangles. */
private data class RawLevel(val heightIndex: Int, val averageHeightMm: Double, val area: PathsD)

/**
 * Imports a binary STL as equal-filling fill layers: one layer per significant
 * height level (named after its mean height), each filling its region minus
 * what the layers above it already cover. The layers come out ordered by
 * descending height index; coordinates are relative to the triangles' minimum
 * corner and stay in millimetres.
 */
fun importStlModel(bytes: ByteArray): List<FillLayer> = buildFillLayers(parseStlTriangles(bytes))

/**
 * Returns an empty list when no triangle lies within one level, or when no level keeps a
 * significant region.
 */
private fun buildFillLayers(triangles: List<StlTriangle>): List<FillLayer> {
    if (triangles.isEmpty()) return emptyList()

    // Bounding-box minimum; all coordinates below are made relative to it.
    var minX = Double.MAX_VALUE
    var minY = Double.MAX_VALUE
    var minZ = Double.MAX_VALUE
    for (t in triangles) {
        for (v in arrayOf(t.v0, t.v1, t.v2)) {
            if (v.x < minX) minX = v.x
            if (v.y < minY) minY = v.y
            if (v.z < minZ) minZ = v.z
        }
    }

    // Group triangles by the table entry their vertices' heights belong to.
    val trianglesByHeightIndex = HashMap<Int, MutableList<PathD>>()
    val zSumByHeightIndex = HashMap<Int, Double>()
    val zCountByHeightIndex = HashMap<Int, Int>()
    for (t in triangles) {
        val z0 = t.v0.z - minZ
        val z1 = t.v1.z - minZ
        val z2 = t.v2.z - minZ
        // Levels are looked up on heights relative to the lowest vertex, so the model's absolute Z
        // offset does not matter.
        val index = StlLevelTable.heightIndexFor(z0)
        // Only triangles that lie entirely within one height level count toward
        // that level; a triangle spanning several StlLevelTable entries is dropped.
        if (index != StlLevelTable.heightIndexFor(z1) || index != StlLevelTable.heightIndexFor(z2)) continue
        val path = PathD().apply {
            add(PointD(t.v0.x - minX, t.v0.y - minY))
            add(PointD(t.v1.x - minX, t.v1.y - minY))
            add(PointD(t.v2.x - minX, t.v2.y - minY))
        }
        trianglesByHeightIndex.getOrPut(index) { mutableListOf() }
            .add(path)
        zSumByHeightIndex[index] = (zSumByHeightIndex[index] ?: 0.0) + z0 + z1 + z2
        // Adds three per triangle, so the mean is taken over vertices. A vertex shared by several
        // triangles counts once for each of them.
        zCountByHeightIndex[index] = (zCountByHeightIndex[index] ?: 0) + 3
    }
    if (trianglesByHeightIndex.isEmpty()) return emptyList()

    // Union each group, close hairline gaps and keep only its significant regions.
    val rawLevels = trianglesByHeightIndex.entries.sortedByDescending { it.key }.mapNotNull { (heightIndex, trianglePaths) ->
        val unioned = Clipper.union(PathsD().apply { addAll(trianglePaths) }, FillRule.NonZero)
        // An empty clip makes this a union plus the size and width filter only.
        val area = significantRegions(closeGaps(unioned), PathsD())
        if (area.isEmpty()) null
        else RawLevel(heightIndex, zSumByHeightIndex.getValue(heightIndex) / zCountByHeightIndex.getValue(heightIndex).toDouble(), area)
    }
    if (rawLevels.isEmpty()) return emptyList()

    val layers = ArrayList<FillLayer>()
    // Everything lasered by the layers above — subtracted so nothing is burnt
    // twice. Starts empty; the top layer fills fully.
    var occupiedFromAbove = PathsD()
    var colorIndex = 0
    for (level in rawLevels) {
        // Filters again after subtracting, because the difference can leave slivers below the area
        // or width limits.
        val area = significantRegions(level.area, occupiedFromAbove)
        // The whole level region is accumulated, not just its visible remainder, so lower layers
        // also avoid what this level covered.
        occupiedFromAbove = if (occupiedFromAbove.isEmpty()) level.area
            else Clipper.union(PathsD.copy(occupiedFromAbove).also { it.addAll(level.area) }, FillRule.NonZero)
        if (area.isEmpty()) continue // fully covered by layers above: nothing new to burn
        // The index advances only for emitted layers, so skipped levels leave no gaps in the
        // colour cycle.
        val color = StlLevelTable.colors[colorIndex++ % StlLevelTable.colors.size]
        // Speed is inversely proportional to mean height. For example, 2.0 mm gives 25, and 0.05
        // mm is raised to 0.1 and gives 500.
        val speed = 50.0 / level.averageHeightMm.coerceAtLeast(MIN_HEIGHT_FOR_SPEED_MM)
        val passSettings = PassSettings(speed, 1, 100)
        layers.add(FillLayer(
            !isCloseToWhite(color),
            formatHeightName(level.averageHeightMm),
            color,
            passSettings,
            area,
            true,
            1,
            passSettings,
            fillDirection = FillDirection.DIAGONAL_FORWARD,
        ))
    }
    return layers
}

/** Morphological close at [CLOSE_RADIUS_MM]: grow, then shrink back, so gaps
 *  narrower than twice the radius are bridged. */
private fun closeGaps(paths: PathsD): PathsD {
    if (paths.isEmpty()) return paths
    // Growing must come before shrinking. The reverse order would erode thin parts away instead of
    // bridging gaps.
    var filled = Clipper.inflatePaths(paths, CLOSE_RADIUS_MM, JoinType.Round, EndType.Polygon)
    filled = Clipper.inflatePaths(filled, -CLOSE_RADIUS_MM, JoinType.Round, EndType.Polygon)
    return filled
}

/**
 * Subtracts [clip] from [subject] (or only unions [subject] when [clip] is
 * empty) on a scaled integer grid and keeps the outer regions, with their holes,
 * that are both large and wide enough to engrave.
 */
private fun significantRegions(subject: PathsD, clip: PathsD): PathsD {
    val scale = 10.0.pow(SIGNIFICANCE_PRECISION)
    val clipper = Clipper64()
    // Coordinates are rounded onto a 0.0001 mm grid.
    clipper.addSubjects(Clipper.scalePaths64(subject, scale))
    // With nothing to subtract the subject is only unioned.
    val clipType = if (clip.isEmpty()) {
        ClipType.Union
    } else {
        clipper.addClips(Clipper.scalePaths64(clip, scale))
        ClipType.Difference
    }
    val tree = PolyTree64()
    clipper.execute(clipType, FillRule.NonZero, tree)
    // Area scales by scale squared: 0.04 mm² × 10^4 × 10^4 = 4,000,000 grid units.
    val minNetAreaScaled = MIN_FEATURE_AREA_MM2 * scale * scale
    val result = PathsD()
    for (child in tree) {
        val node = child as? PolyPath64 ?: continue
        collectSignificantOuter(node, result, 1.0 / scale, minNetAreaScaled)
    }
    return result
}

/**
 * Adds [node]'s outline and its holes to [out] when the node is large and wide
 * enough, then recurses into the islands inside those holes.
 */
private fun collectSignificantOuter(node: PolyPath64, out: PathsD, invScale: Double, minNetAreaScaled: Double) {
    // In Clipper2, node.area() includes its children, so holes reduce the area that is tested.
    if (abs(node.area()) <= minNetAreaScaled) return
    val ownPolygons = PathsD()
    node.polygon?.let { ownPolygons.add(Clipper.scalePathD(it, invScale)) }
    for (holeChild in node) {
        val holeNode = holeChild as? PolyPath64 ?: continue
        holeNode.polygon?.let { ownPolygons.add(Clipper.scalePathD(it, invScale)) }
    }
    // A rejected outline also drops every island inside its holes, because recursion happens only
    // after this check.
    if (!isWideEnough(ownPolygons)) return
    out.addAll(ownPolygons)
    for (holeChild in node) {
        val holeNode = holeChild as? PolyPath64 ?: continue
        for (islandChild in holeNode) {
            val islandNode = islandChild as? PolyPath64 ?: continue
            collectSignificantOuter(islandNode, out, invScale, minNetAreaScaled)
        }
    }
}

/** True when the region still has area after being eroded by 0.1 mm, i.e. it
 *  is wide enough to be filled. */
private fun isWideEnough(region: PathsD): Boolean {
    if (region.isEmpty()) return false
    // A 0.1 mm erosion removes any strip narrower than 0.2 mm.
    val interior = Clipper.inflatePaths(region, -0.1, JoinType.Round, EndType.Polygon)
    return interior.isNotEmpty() && abs(Clipper.area(interior)) > 1e-9
}

/**
 * Counts as near-white only when all three channels exceed 225.
 */
private fun isCloseToWhite(color: Argb): Boolean = min(color.r, min(color.g, color.b)) > 225

/** Formats a height in mm with one decimal, e.g. "1.5mm". */
private fun formatHeightName(heightMm: Double): String {
    // Rounds to tenths before splitting. For example, 1.46 gives 15 tenths and "1.5mm", and 0.04
    // gives "0.0mm".
    val tenths = round(heightMm * 10).toLong()
    val whole = tenths / 10
    val frac = abs(tenths % 10)
    return "$whole.${frac}mm"
}
