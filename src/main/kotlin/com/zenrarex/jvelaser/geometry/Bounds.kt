/*
 * Bounds holds an axis-aligned box with derived size; boundsOf widens running per-axis minimums
 * and maximums over every point of every path.
 */
package com.zenrarex.jvelaser.geometry

import clipper2.core.PathsD

/** Axis-aligned bounding box. */
data class Bounds(val left: Double, val top: Double, val right: Double, val bottom: Double) {
    val width: Double get() = right - left
    val height: Double get() = bottom - top

    /**
     * Zero width or height counts as empty, so the box of a lone point is empty.
     */
    val isEmpty: Boolean get() = right <= left || bottom <= top

    companion object {
        val EMPTY = Bounds(0.0, 0.0, 0.0, 0.0)
    }
}

/** Bounding box of all the points in [paths], [Bounds.EMPTY] when there are none. */
fun boundsOf(paths: PathsD): Bounds {
    // Opposite extremes let the first point set all four sides.
    var left = Double.MAX_VALUE
    var top = Double.MAX_VALUE
    var right = -Double.MAX_VALUE
    var bottom = -Double.MAX_VALUE

    for (path in paths) {
        for (point in path) {
            if (point.x < left) left = point.x
            if (point.x > right) right = point.x
            if (point.y < top) top = point.y
            if (point.y > bottom) bottom = point.y
        }
    }

    // left stays above right only when no point was read.
    return if (left > right) Bounds.EMPTY else Bounds(left, top, right, bottom)
}
