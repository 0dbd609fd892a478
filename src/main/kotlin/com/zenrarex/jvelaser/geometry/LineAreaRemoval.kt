package com.zenrarex.jvelaser.geometry

import clipper2.core.FillRule
import clipper2.core.PathsD
import clipper2.offset.EndType
import clipper2.offset.JoinType

import clipper2.Clipper

/**
 * Removes from [global] the area covered by [lines], each line inflated by
 * three quarters of [focusMm].
 */
fun removeLinesAreas(global: PathsD, lines: PathsD, focusMm: Double): PathsD {
    // With no lines there is nothing to subtract, so the same global object is returned.
    if (lines.isEmpty()) return global
    // For example, a focus of 0.2 mm widens each line by 0.15 mm on each side.
    val linesAreas = Clipper.inflatePaths(
        lines,
        focusMm * 0.75,
        JoinType.Round,
        EndType.Round,
    )
    return Clipper.difference(global, linesAreas, FillRule.EvenOdd)
}
