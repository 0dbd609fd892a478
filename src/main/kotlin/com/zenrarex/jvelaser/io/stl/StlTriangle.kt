/*
 * Holds one triangle as three vertices, visited inline in order v0, v1, v2.
 */
package com.zenrarex.jvelaser.io.stl

/**
 * A single STL triangle.
 */
data class StlTriangle(
    val v0: StlVertex,
    val v1: StlVertex,
    val v2: StlVertex,
) {
    inline fun forEachVertex(action: (StlVertex) -> Unit) {
        action(v0)
        action(v1)
        action(v2)
    }
}
