@file:JvmName("ArgbKt")

package com.zenrarex.jvelaser.color

/**
 * Adaptación del color solo para mostrarlo; el color del modelo no cambia.
 *
 *  - amarillo saturado: se oscurece (80%).
 *  - [darkBackground]: se aclara hacia blanco para que sea visible sobre el canvas oscuro.
 */

private const val YELLOW_DIM = 0.80

fun Argb.forDisplay(darkBackground: Boolean = false): Argb {
    var c = this
    // Bright yellow such as 255,230,40 becomes 204,184,32.
    if (r > 180 && g > 180 && b < 120) {                   // amarillo saturado -> oscurecer
        c = Argb.of(
            (r * YELLOW_DIM).toInt(), (g * YELLOW_DIM).toInt(), (b * YELLOW_DIM).toInt(), a
        )
    }
    // Lightening runs after dimming, so a dimmed yellow is lightened too.
    return if (darkBackground) c.lightenedForDarkBackground() else c
}

/** Aclara un ARGB hacia blanco (35%); alfa intacto. */
private fun Argb.lightenedForDarkBackground(): Argb {
    // Moves 35% toward 255: 100 becomes 154.
    fun up(ch: Int): Int = (ch + (255 - ch) * 0.35).toInt().coerceIn(0, 255)
    return Argb.of(up(r), up(g), up(b), a)
}
