package com.zenrarex.jvelaser.geometry

import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD

/**
 * Turns an area outline into an open path covering its perimeter, by repeating
 * the first point at the end.
 */
fun areaToPerimeter(path: PathD): PathD {
    val perimeter = PathD.copy(path)
    if (path.isNotEmpty()) {
        // A new point equal to the first closes the loop, and an empty path stays empty.
        perimeter.add(PointD(path.first()))
    }
    return perimeter
}

/** [areaToPerimeter] over all the given [paths]. */
fun areasToPerimeters(paths: PathsD): PathsD =
    PathsD().apply { paths.forEach { add(areaToPerimeter(it)) } }

/** Removes any open path not longer than [limitMm]. */
fun removeShortLines(paths: PathsD, limitMm: Double): PathsD =
    PathsD().apply {
        // Length is measured open, without a closing segment, and a path exactly at the limit is
        // dropped.
        paths.forEach { path ->
            if (pathLength(path, false) > limitMm) add(path)
        }
    }
