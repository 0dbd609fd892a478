package com.zenrarex.jvelaser.geometry

import clipper2.core.PathD
import clipper2.core.PathsD

import kotlin.math.hypot

import clipper2.Clipper

/** Length of a single path: closed paths also count the closing segment. */
fun pathLength(path: PathD, closed: Boolean): Double {
    // A path with zero or one point has no segment, and this also keeps first() and last() off an
    // empty path.
    if (path.size < 2) return 0.0
    var length = 0.0
    for (i in 0 until path.size - 1) {
        length += hypot(path[i].x - path[i + 1].x, path[i].y - path[i + 1].y)
    }
    // For example, a unit square's four vertexes give 3 open, plus 1 closing, for 4.
    if (closed) {
        length += hypot(path.last().x - path.first().x, path.last().y - path.first().y)
    }
    return length
}

/** Total length of [paths], ignoring paths shorter than [limitMm]. */
fun pathsLength(paths: PathsD, closed: Boolean, limitMm: Double = 0.0): Double {
    var total = 0.0
    paths.forEach { path ->
        val length = pathLength(path, closed)
        // A length exactly equal to the limit is kept, while removeShortLines drops it.
        if (length >= limitMm) total += length
    }
    return total
}

/** Area of [paths] as computed by Clipper. */
fun pathsArea(paths: PathsD): Double = Clipper.area(paths)
