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
