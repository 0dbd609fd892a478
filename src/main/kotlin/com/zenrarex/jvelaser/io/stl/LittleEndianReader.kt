/*
 * Decodes little-endian unsigned 32-bit integers, floats and three-float vertices from a byte
 * array, advancing one shared cursor from the start offset, so fields must be read in stored
 * order.
 */
package com.zenrarex.jvelaser.io.stl

/** Sequential little-endian reader over a byte array for binary STL parsing. */
internal class LittleEndianReader(
    private val bytes: ByteArray,
    start: Int,
) {
    private var position: Int = start

    fun skip(n: Int) {
        position += n
    }

    /**
     * Returned as Long so values above Int.MAX_VALUE stay positive; masking each byte with 0xFF
     * stops sign extension.
     */
    fun readUInt32(): Long {
        val b0 = bytes[position].toLong() and 0xFF
        val b1 = bytes[position + 1].toLong() and 0xFF
        val b2 = bytes[position + 2].toLong() and 0xFF
        val b3 = bytes[position + 3].toLong() and 0xFF
        position += 4
        return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
    }

    fun readFloat(): Float {
        val b0 = bytes[position].toInt() and 0xFF
        val b1 = bytes[position + 1].toInt() and 0xFF
        val b2 = bytes[position + 2].toInt() and 0xFF
        val b3 = bytes[position + 3].toInt() and 0xFF
        position += 4
        // For example, bytes 00 00 80 3F give bits 0x3F800000, which is 1.0f.
        return Float.fromBits(b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24))
    }

    fun readVertex(): StlVertex = StlVertex(readFloat(), readFloat(), readFloat())
}
