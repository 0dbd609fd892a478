package com.zenrarex.jvelaser.color

/**
 * Platform-agnostic 32-bit ARGB color value: 0xAARRGGBB.
 */
@JvmInline
value class Argb(val value: Int) {
    /**
     * ushr keeps alpha unsigned even when its top bit is set.
     */
    val a: Int get() = (value ushr 24) and 0xFF
    val r: Int get() = (value ushr 16) and 0xFF
    val g: Int get() = (value ushr 8) and 0xFF
    val b: Int get() = value and 0xFF

    companion object {
        /**
         * Channels are not masked; values outside 0..255 overwrite neighbouring bits.
         */
        fun of(r: Int, g: Int, b: Int, a: Int = 255): Argb =
            Argb((a shl 24) or (r shl 16) or
                (g shl 8) or b)

        /** Totalmente transparente. */
        val TRANSPARENT: Argb = Argb(0)
    }
}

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
