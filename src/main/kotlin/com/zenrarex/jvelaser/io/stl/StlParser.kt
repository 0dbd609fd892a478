package com.zenrarex.jvelaser.io.stl

private const val BINARY_HEADER_SIZE = 80
private const val BINARY_COUNT_SIZE = 4
private const val BINARY_RECORD_SIZE = 50

private val WHITESPACE = Regex("\\s+")

/**
 * Parse an STL mesh, ASCII or binary. A file starting with "solid" is first
 * tried as ASCII; if that fails and the declared binary triangle count matches
 * the file length, the file is read as binary.
 * @throws StlFormatException when neither interpretation succeeds
 */
fun parseStlTriangles(bytes: ByteArray): List<StlTriangle> {
    // Checked before the ASCII attempt because a binary header may itself begin with "solid". If
    // the ASCII parse then fails, the file falls back to binary.
    val binaryCount = validBinaryTriangleCount(bytes)
    if (startsWithAsciiWord(bytes, "solid")) {
        tryParseAscii(bytes)?.let { return it }
    }
    if (binaryCount != null) {
        return parseBinary(bytes, binaryCount)
    }
    throw StlFormatException(
        "Not a recognizable STL file: neither a valid ASCII 'solid'...'endsolid' body nor a binary " +
            "file whose declared triangle count matches its length"
    )
}

// Compares the leading bytes, each widened to a char, with the word.
private fun startsWithAsciiWord(bytes: ByteArray, word: String): Boolean =
    bytes.size >= word.length && word.indices.all { bytes[it].toInt().toChar() == word[it] }

/**
 * Reads the 4-byte little-endian triangle count after the 80-byte header and
 * returns it when the file length is exactly header + count field + count
 * records, or null otherwise.
 */
private fun validBinaryTriangleCount(bytes: ByteArray): Long? {
    if (bytes.size < BINARY_HEADER_SIZE + BINARY_COUNT_SIZE) return null
    val reader = LittleEndianReader(bytes, BINARY_HEADER_SIZE)
    val count = reader.readUInt32()
    // Uses Long arithmetic, since a count up to 2^32 - 1 times 50 would overflow Int. One triangle
    // needs exactly 134 bytes.
    if (BINARY_HEADER_SIZE + BINARY_COUNT_SIZE + BINARY_RECORD_SIZE * count != bytes.size.toLong()) return null
    return count
}

private fun parseBinary(bytes: ByteArray, count: Long): List<StlTriangle> {
    val reader = LittleEndianReader(bytes, BINARY_HEADER_SIZE + BINARY_COUNT_SIZE)
    val triangles = ArrayList<StlTriangle>(count.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
    repeat(count.toInt()) {
        // Each 50-byte record is a 12-byte normal, three vertices and a 2-byte attribute count.
        // The normal and the attribute count are ignored.
        reader.skip(12) // Normal.
        val v0 = reader.readVertex()
        val v1 = reader.readVertex()
        val v2 = reader.readVertex()
        reader.skip(2) // Attribute byte count.
        triangles += StlTriangle(v0, v1, v2)
    }
    return triangles
}

/**
 * Strict token-by-token ASCII STL parser. Any token mismatch returns null so
 * the caller can fall back to the binary interpretation.
 */
private fun tryParseAscii(bytes: ByteArray): List<StlTriangle>? {
    // Leading whitespace yields an empty first token, which the filter drops. Byte-wise decoding
    // never fails on non-UTF-8 bytes.
    val tokens = decodeAscii(bytes).split(WHITESPACE).filterNot { it.isEmpty() }
    if (tokens.getOrNull(0) != "solid") return null
    // Skip the solid's name tokens up to the first facet or endsolid.
    var i = 1
    // A name token spelled "facet" or "endsolid" ends the name early.
    while (i < tokens.size && tokens.getOrNull(i) != "facet" && tokens.getOrNull(i) != "endsolid") i++

    val triangles = ArrayList<StlTriangle>()
    while (tokens.getOrNull(i) == "facet") {
        if (tokens.getOrNull(i + 1) != "normal") return null
        // The three normal components at i+2..i+4 are skipped without being checked as numbers.
        if (tokens.getOrNull(i + 5) != "outer" || tokens.getOrNull(i + 6) != "loop") return null
        if (tokens.getOrNull(i + 7) != "vertex") return null
        val x0 = tokens.numberAt(i + 8) ?: return null
        val y0 = tokens.numberAt(i + 9) ?: return null
        val z0 = tokens.numberAt(i + 10) ?: return null
        if (tokens.getOrNull(i + 11) != "vertex") return null
        val x1 = tokens.numberAt(i + 12) ?: return null
        val y1 = tokens.numberAt(i + 13) ?: return null
        val z1 = tokens.numberAt(i + 14) ?: return null
        if (tokens.getOrNull(i + 15) != "vertex") return null
        val x2 = tokens.numberAt(i + 16) ?: return null
        val y2 = tokens.numberAt(i + 17) ?: return null
        val z2 = tokens.numberAt(i + 18) ?: return null
        if (tokens.getOrNull(i + 19) != "endloop" || tokens.getOrNull(i + 20) != "endfacet") return null
        triangles += StlTriangle(StlVertex(x0, y0, z0), StlVertex(x1, y1, z1), StlVertex(x2, y2, z2))
        i += 21
    }
    // With zero facets, the result is an empty list. Tokens after "endsolid" are ignored.
    if (tokens.getOrNull(i) != "endsolid") return null
    return triangles
}

// Decode byte-wise (each byte widened to one char) rather than as UTF-8.
private fun decodeAscii(bytes: ByteArray): String = String(CharArray(bytes.size) { (bytes[it].toInt() and 0xFF).toChar() })

private fun List<String>.numberAt(index: Int): Double? = getOrNull(index)?.toDoubleOrNull()
