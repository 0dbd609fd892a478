// Stand-in for the Clipper2 library (core types), written on JTS for this project.
package clipper2.core

import kotlin.math.max
import kotlin.math.min

enum class ClipType { Intersection, Union, Difference }

/** What a set of rings fills: where the winding number is odd, or where it is not zero. */
enum class FillRule { EvenOdd, NonZero }

/** A mutable point with double coordinates. */
class PointD(var x: Double, var y: Double) {
    constructor(pt: PointD) : this(pt.x, pt.y)

    override fun equals(other: Any?) = other is PointD && other.x == x && other.y == y
    override fun hashCode() = 31 * (x + 0.0).hashCode() + (y + 0.0).hashCode()
    override fun toString() = "($x,$y)"
}

/** A mutable point on the integer grid. */
class Point64(var x: Long, var y: Long) {
    constructor() : this(0L, 0L)
    constructor(pt: Point64) : this(pt.x, pt.y)
    constructor(x: Double, y: Double) : this(Math.round(x), Math.round(y))

    override fun equals(other: Any?) = other is Point64 && other.x == x && other.y == y
    override fun hashCode() = 31 * x.hashCode() + y.hashCode()
    override fun toString() = "($x,$y)"
}

class PathD : ArrayList<PointD> {
    constructor() : super()
    constructor(capacity: Int) : super(capacity)
    constructor(points: Collection<PointD>) : super(points)

    companion object {
        fun of(vararg points: PointD) = PathD(points.asList())
        /** Deep copy: the points are copied too, since they are mutable. */
        fun copy(path: List<PointD>) = PathD(path.size).also { out -> path.forEach { out.add(PointD(it)) } }
    }
}

class PathsD : ArrayList<PathD> {
    constructor() : super()
    constructor(capacity: Int) : super(capacity)
    constructor(paths: Collection<PathD>) : super(paths)

    companion object {
        fun of(vararg paths: PathD) = PathsD(paths.asList())
        fun copy(paths: List<PathD>) = PathsD(paths.size).also { out -> paths.forEach { out.add(PathD.copy(it)) } }
    }
}

class Path64 : ArrayList<Point64> {
    constructor() : super()
    constructor(capacity: Int) : super(capacity)
    constructor(points: Collection<Point64>) : super(points)

    companion object {
        fun of(vararg points: Point64) = Path64(points.asList())
    }
}

class Paths64 : ArrayList<Path64> {
    constructor() : super()
    constructor(capacity: Int) : super(capacity)
    constructor(paths: Collection<Path64>) : super(paths)
}

/** Axis-aligned rectangle; top is the smaller y. */
class RectD(var left: Double, var top: Double, var right: Double, var bottom: Double) {
    val isEmpty get() = bottom <= top || right <= left

    override fun toString() = "RectD($left,$top,$right,$bottom)"
}

/** Axis-aligned rectangle on the integer grid; top is the smaller y. */
class Rect64(var left: Long, var top: Long, var right: Long, var bottom: Long) {
    constructor() : this(0L, 0L, 0L, 0L)

    fun isEmpty() = bottom <= top || right <= left
    /** True when the rectangles overlap or touch. */
    fun intersects(r: Rect64) = max(left, r.left) <= min(right, r.right) && max(top, r.top) <= min(bottom, r.bottom)
    fun asPath() = Path64.of(Point64(left, top), Point64(right, top), Point64(right, bottom), Point64(left, bottom))
    override fun toString() = "Rect64($left,$top,$right,$bottom)"
}
