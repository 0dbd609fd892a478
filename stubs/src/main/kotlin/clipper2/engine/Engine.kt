// Stand-in for the Clipper2 library (clipping engine and polygon tree), written on JTS for this project.
package clipper2.engine

import clipper2.Clipper
import clipper2.Jts
import clipper2.core.ClipType
import clipper2.core.FillRule
import clipper2.core.Path64
import clipper2.core.PathD
import clipper2.core.Paths64
import clipper2.core.PathsD
import org.locationtech.jts.geom.Coordinate
import kotlin.math.pow

enum class PointInPolygonResult { IsOn, IsInside, IsOutside }

/** A node of a polygon tree; iterating it visits its children. */
abstract class PolyPathBase internal constructor(val parent: PolyPathBase?) : Iterable<PolyPathBase> {
    internal val children = ArrayList<PolyPathBase>()

    val count: Int get() = children.size
    operator fun get(index: Int): PolyPathBase = children[index]
    override fun iterator(): Iterator<PolyPathBase> = children.iterator()

    /** 0 for the root, 1 for outer contours, 2 for their holes, 3 for islands in holes, ... */
    val level: Int get() = parent?.let { it.level + 1 } ?: 0
    val isHole: Boolean get() = level > 0 && level % 2 == 0
    fun clear() = children.clear()
}

open class PolyPath64 internal constructor(parent: PolyPathBase?) : PolyPathBase(parent) {
    /** The contour: counter-clockwise for outer contours, clockwise for holes; null at the root. */
    var polygon: Path64? = null
        internal set

    internal fun addChild(path: Path64) = PolyPath64(this).also { it.polygon = path; children.add(it) }

    /** Signed area of this contour plus that of everything below it (holes count negative). */
    fun area(): Double = (polygon?.let { Clipper.area(it) } ?: 0.0) + children.sumOf { (it as PolyPath64).area() }
}

class PolyTree64 : PolyPath64(null)

/** Collects subject, open subject and clip paths, and runs one boolean operation over them. */
abstract class ClipperBase internal constructor(internal val jts: Jts) {
    internal val subjects = ArrayList<Array<Coordinate>>()
    internal val openSubjects = ArrayList<Array<Coordinate>>()
    internal val clips = ArrayList<Array<Coordinate>>()

    /** Closed result, and the open subjects cut by the clip region (inside it for Intersection, outside for the others). */
    internal fun run(ct: ClipType, fr: FillRule): Pair<List<List<Coordinate>>, List<List<Coordinate>>> {
        val closed = jts.boolean(subjects, clips, ct, fr)
        if (openSubjects.isEmpty()) return closed to emptyList()
        val region = when (ct) {
            ClipType.Intersection, ClipType.Difference -> jts.region(clips, fr)
            else -> jts.region(subjects + clips, fr)
        }
        return closed to jts.clipLines(openSubjects, region, ct == ClipType.Intersection)
    }
}

/** Clipping of double paths, rounded to [roundingDecimalPrecision] decimals. */
class ClipperD(roundingDecimalPrecision: Int = 2) : ClipperBase(Jts(10.0.pow(roundingDecimalPrecision))) {
    fun addSubject(path: PathD) { subjects.add(jts.ofD(path)) }
    fun addSubjects(paths: PathsD) = paths.forEach { addSubject(it) }
    fun addOpenSubject(path: PathD) { openSubjects.add(jts.ofD(path)) }
    fun addOpenSubjects(paths: PathsD) = paths.forEach { addOpenSubject(it) }
    fun addClip(path: PathD) { clips.add(jts.ofD(path)) }
    fun addClips(paths: PathsD) = paths.forEach { addClip(it) }

    fun execute(clipType: ClipType, fillRule: FillRule, solutionClosed: PathsD, solutionOpen: PathsD = PathsD()): Boolean {
        solutionClosed.clear(); solutionOpen.clear()
        val (closed, open) = run(clipType, fillRule)
        jts.output(closed).forEach { solutionClosed.add(jts.toD(it)) }
        open.forEach { solutionOpen.add(jts.toD(it)) }
        return true
    }
}

/** Clipping of integer paths. */
class Clipper64 : ClipperBase(Jts(1.0)) {
    fun addSubject(path: Path64) { subjects.add(jts.of64(path)) }
    fun addSubjects(paths: Paths64) = paths.forEach { addSubject(it) }
    fun addClip(path: Path64) { clips.add(jts.of64(path)) }
    fun addClips(paths: Paths64) = paths.forEach { addClip(it) }

    fun execute(clipType: ClipType, fillRule: FillRule, polytree: PolyTree64): Boolean {
        jts.fillTree(run(clipType, fillRule).first, polytree)
        return true
    }
}
