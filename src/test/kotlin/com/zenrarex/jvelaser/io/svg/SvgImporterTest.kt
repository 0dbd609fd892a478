package com.zenrarex.jvelaser.io.svg

import clipper2.Clipper
import com.zenrarex.jvelaser.geometry.boundsOf
import com.zenrarex.jvelaser.geometry.pathsLength
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.LineLayer
import java.io.File
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class SvgImporterTest {

    private fun svg(body: String, size: String = """width="80" height="80" viewBox="0 0 80 80"""") =
        """<svg xmlns="http://www.w3.org/2000/svg" $size>$body</svg>"""

    private fun FillLayer.areaMm2() = abs(Clipper.area(area))

    @Test
    fun `fills per colour, lines per stroke, occlusion and flipped Y`(@TempDir dir: File) {
        // 80 user units at 0.25 mm each: a 20 x 20 mm sheet.
        val file = File(dir, "drawing.svg")
        file.writeText(svg("""
            <rect x="0" y="0" width="40" height="40" fill="#ff0000"/>
            <line x1="0" y1="50" x2="80" y2="50" stroke="#000000" stroke-width="0.4"/>
            <rect x="20" y="20" width="40" height="40" fill="#0000ff"/>
            <rect x="60" y="0" width="20" height="10" fill="#ff0000"/>
            <line x1="0" y1="70" x2="80" y2="70" stroke="#008000" stroke-width="0.4"/>
        """))

        val layers = SvgImporter.import(file).layers

        assertEquals(listOf("red", "blue", "black", "green"), layers.map { it.name })
        val (red, blue) = layers.take(2).map { it as FillLayer }
        // Red: 10 x 10 mm less the 5 x 5 mm corner under blue, plus the 5 x 2.5 mm rectangle.
        assertEquals(87.5, red.areaMm2(), 0.05)
        assertEquals(100.0, blue.areaMm2(), 0.05)
        // The black line is hidden where it crosses the blue square (x 5..15 mm).
        val black = layers[2] as LineLayer
        assertEquals(2, black.paths.size)
        assertEquals(10.0, pathsLength(black.paths, false), 0.01)
        // Y is flipped inside the drawing's bounds (0..17.5 mm): the bottom green line lands at 0
        // and the top red rectangles reach 17.5.
        val green = layers[3] as LineLayer
        assertEquals(0.0, boundsOf(green.paths).top, 1e-6)
        assertEquals(17.5, boundsOf(red.area).bottom, 1e-6)
        assertEquals(7.5, boundsOf(red.area).top, 1e-6)
    }

    @Test
    fun `intrinsic size rules`() {
        fun widthMm(size: String) =
            boundsOf((SvgImporter.import(svg("""<rect width="40" height="20" fill="black"/>""", size)).layers.single() as FillLayer).area).width

        assertEquals(10.0, widthMm("""width="40" height="20" viewBox="0 0 40 20""""), 1e-6)
        assertEquals(10.0, widthMm("""width="40px" height="20px" viewBox="0 0 40 20""""), 1e-6)
        assertEquals(10.0, widthMm("""viewBox="0 0 40 20""""), 1e-6)
        assertEquals(40.0, widthMm("""width="40mm" height="20mm" viewBox="0 0 40 20""""), 1e-6)
    }

    @Test
    fun `paint classification`() {
        val layers = SvgImporter.import(svg("""
            <path d="M0 0 H40 V40 H0 Z M10 10 V30 H30 V10 Z" fill="black" fill-rule="evenodd" stroke="red"/>
            <path d="M0 60 H80" fill="black" stroke="blue" stroke-width="0.4"/>
            <rect x="50" y="0" width="20" height="20" fill="green" visibility="hidden"/>
            <rect x="50" y="30" width="20" height="20" fill="none"/>
        """)).layers

        // The stroked square with a hole stays a fill (its stroke is ignored); the zero-area
        // filled path becomes a line; hidden and unpainted shapes give nothing.
        assertEquals(listOf("black", "blue"), layers.map { it.name })
        assertEquals(100.0 - 25.0, (layers[0] as FillLayer).areaMm2(), 0.05)
        assertEquals(20.0, pathsLength((layers[1] as LineLayer).paths, false), 1e-6)
        assertTrue(layers[1] is LineLayer)
    }
}
