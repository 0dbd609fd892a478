package com.zenrarex.jvelaser.geometry

import clipper2.core.PathD
import clipper2.core.PathsD

import clipper2.Clipper

/** Default simplification tolerance, in millimetres. */
const val DEFAULT_CLEAN_TOLERANCE_MM = 0.01

/** Reduces the number of vertexes of [path] within [toleranceMm]. */
fun cleanPolyLine(path: PathD, toleranceMm: Double = DEFAULT_CLEAN_TOLERANCE_MM): PathD =
    Clipper.simplifyPath(path, toleranceMm, true)

/** [cleanPolyLine] over all the given [paths]. */
fun cleanPolyLines(paths: PathsD, toleranceMm: Double = DEFAULT_CLEAN_TOLERANCE_MM): PathsD =
    Clipper.simplifyPaths(paths, toleranceMm, true)
