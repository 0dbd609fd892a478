package com.zenrarex.jvelaser.io.svg

import clipper2.core.PathsD

import com.zenrarex.jvelaser.color.Argb

/**
 * The visible open centerline polylines of a stroke-based SVG primitive, after clipping by
 * everything drawn above it, tagged with the stroke color.
 */
data class SvgLineElement(
    val color: Argb,
    val paths: PathsD,
)
