package com.zenrarex.jvelaser.io.stl

import clipper2.Clipper
import com.zenrarex.jvelaser.model.FillLayer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class StlImporterTest {

    /** Two triangles covering the axis-aligned square [x0, x1] x [y0, y1] at height z. */
    private fun square(x0: Double, y0: Double, x1: Double, y1: Double, z: Double) = listOf(
        listOf(doubleArrayOf(x0, y0, z), doubleArrayOf(x1, y0, z), doubleArrayOf(x1, y1, z)),
        listOf(doubleArrayOf(x0, y0, z), doubleArrayOf(x1, y1, z), doubleArrayOf(x0, y1, z)),
    )

    private fun ascii(triangles: List<List<DoubleArray>>) = buildString {
        append("solid test\n")
        for (t in triangles) {
            append("facet normal 0 0 1\nouter loop\n")
            t.forEach { append("vertex ${it[0]} ${it[1]} ${it[2]}\n") }
            append("endloop\nendfacet\n")
        }
        append("endsolid test\n")
    }.toByteArray()

    private fun binary(triangles: List<List<DoubleArray>>, header: String = "binary") =
        ByteBuffer.allocate(84 + 50 * triangles.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put(header.toByteArray()); position(80)
            putInt(triangles.size)
            for (t in triangles) {
                repeat(3) { putFloat(0f) }
                t.forEach { v -> v.forEach { putFloat(it.toFloat()) } }
                putShort(0)
            }
        }.array()

    private fun FillLayer.areaMm2() = abs(Clipper.area(area))

    // A 10 x 10 mm base at z = 5 with a 4 x 4 mm boss on top at z = 7.
    private val model = square(0.0, 0.0, 10.0, 10.0, 5.0) + square(3.0, 3.0, 7.0, 7.0, 7.0)

    @Test
    fun `ascii and binary STL give height-level fill layers`(@TempDir dir: File) {
        for ((name, bytes) in listOf("a.stl" to ascii(model), "b.stl" to binary(model))) {
            val file = File(dir, name).apply { writeBytes(bytes) }
            val layers = importStlFile(file)

            // Heights are relative to the lowest vertex; the top level comes first, and the base
            // level burns only what the boss does not cover.
            assertEquals(listOf("2.0mm", "0.0mm"), layers.map { it.name }, name)
            assertEquals(16.0, layers[0].areaMm2(), 0.01, name)
            assertEquals(84.0, layers[1].areaMm2(), 0.01, name)
            assertEquals(listOf(25.0, 500.0), layers.map { it.settings.speedMmPerSec }, name)
            assertEquals(listOf(StlLevelTable.colors[0], StlLevelTable.colors[1]), layers.map { it.color })
        }
    }

    @Test
    fun `malformed STL raises StlFormatException`() {
        val truncated = ascii(model).decodeToString().substringBefore("endloop").toByteArray()
        assertFailsWith<StlFormatException> { importStlModel(truncated) }
        assertFailsWith<StlFormatException> { importStlModel(binary(model).copyOf(84 + 50)) }
        assertFailsWith<StlFormatException> { importStlModel(ByteArray(10)) }
    }

    @Test
    fun `format detection and level grouping rules`() {
        // A binary file whose header begins with "solid" falls back to binary.
        assertEquals(2, importStlModel(binary(model, header = "solid but binary")).size)
        assertEquals(emptyList(), importStlModel("solid empty\nendsolid empty\n".toByteArray()))

        // The absolute Z offset does not matter, the name is the mean height to one decimal, a
        // facet spanning two levels is dropped, and specks or strips under 0.2 mm wide vanish.
        val sloped = listOf(listOf(doubleArrayOf(0.0, 20.0, 100.0), doubleArrayOf(10.0, 20.0, 100.0), doubleArrayOf(5.0, 30.0, 105.0)))
        val speck = square(20.0, 0.0, 20.15, 0.15, 101.46)
        val strip = square(20.0, 5.0, 30.0, 5.15, 101.46)
        val layers = importStlModel(ascii(square(0.0, 0.0, 10.0, 10.0, 100.0) + square(0.0, 0.0, 5.0, 5.0, 101.46) + sloped + speck + strip))
        assertEquals(listOf("1.5mm", "0.0mm"), layers.map { it.name })
        assertEquals(25.0, layers[0].areaMm2(), 0.01)
        assertEquals(75.0, layers[1].areaMm2(), 0.01)
        assertEquals(50.0 / 1.46, layers[0].settings.speedMmPerSec, 1e-9)
    }

    @Test
    fun `height index boundaries`() {
        assertEquals(0, StlLevelTable.heightIndexFor(-1.0))
        assertEquals(0, StlLevelTable.heightIndexFor(0.049))
        // An exact midpoint goes to the higher slab.
        assertEquals(1, StlLevelTable.heightIndexFor(0.05))
        assertEquals(13, StlLevelTable.heightIndexFor(1.38))
        assertEquals(14, StlLevelTable.heightIndexFor(1.42))
        assertEquals(98, StlLevelTable.heightIndexFor(6999.9))
        assertEquals(99, StlLevelTable.heightIndexFor(7000.0))
        assertEquals(99, StlLevelTable.heightIndexFor(1e9))
        assertTrue(StlLevelTable.heightsMm.asList().zipWithNext().all { (a, b) -> a < b })
    }
}
