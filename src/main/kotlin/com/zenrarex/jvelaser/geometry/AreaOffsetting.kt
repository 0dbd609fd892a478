package com.zenrarex.jvelaser.geometry

import clipper2.core.PathsD
import clipper2.offset.EndType
import clipper2.offset.JoinType

import clipper2.Clipper

/**
 * Grows or shrinks the areas in [paths] by [deltaMm]: shrinking uses round joins,
 * growing uses miter joins.
 */
fun resizeArea(paths: PathsD, deltaMm: Double): PathsD {
    // A delta of zero counts as growing and takes the miter branch.
    val joinType = if (deltaMm < 0) JoinType.Round else JoinType.Miter
    return Clipper.inflatePaths(paths, deltaMm, joinType, EndType.Polygon)
}
