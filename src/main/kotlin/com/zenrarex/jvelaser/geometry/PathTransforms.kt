package com.zenrarex.jvelaser.geometry

import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Rotates all the vertexes of [path] by the given [degrees] around the origin. */
fun rotatePath(path: PathD, degrees: Double): PathD {
    val angle = degrees * PI / 180.0
    val cosA = cos(angle)
    val sinA = sin(angle)
    val rotated = PathD()
    for (point in path) {
        // For example, 90 degrees maps (1, 0) to about (0, 1), with a tiny x left by cos rounding.
        rotated.add(PointD(point.x * cosA - point.y * sinA, point.x * sinA + point.y * cosA))
    }
    return rotated
}

/** [rotatePath] over all the given [paths]. */
fun rotatePaths(paths: PathsD, degrees: Double): PathsD {
    val rotated = PathsD()
    paths.forEach { rotated.add(rotatePath(it, degrees)) }
    return rotated
}

/** Average of all the vertexes of the given [path], the origin when it has none. */
fun vertexCentroid(path: PathD): PointD {
    var sumX = 0.0
    var sumY = 0.0
    // Every vertex weighs the same, so repeated or dense vertexes pull the result toward them.
    for (point in path) {
        sumX += point.x
        sumY += point.y
    }
    // A floor of 1 avoids dividing by zero, so an empty path yields the origin.
    val count = path.size.coerceAtLeast(1)
    return PointD(sumX / count, sumY / count)
}
