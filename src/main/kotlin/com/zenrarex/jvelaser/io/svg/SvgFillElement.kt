package com.zenrarex.jvelaser.io.svg

import clipper2.core.PathsD

import com.zenrarex.jvelaser.color.Argb

/**
 * An SVG element with a solid fill color.
 *
 * @property color the element fill color as an [Argb].
 * @property paths the element geometry as [PathsD].
 */
data class SvgFillElement(
    val color: Argb,
    val paths: PathsD,
)
