package com.zenrarex.jvelaser.io.stl

/**
 * One STL vertex in millimetres. Binary files store 32-bit floats, ASCII files decimal text.
 */
data class StlVertex(
    val x: Double,
    val y: Double,
    val z: Double,
) {
    constructor(x: Float, y: Float, z: Float) : this(x.toDouble(), y.toDouble(), z.toDouble())
}
