package com.zenrarex.jvelaser.gcode

import clipper2.core.Path64
import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.Paths64
import clipper2.core.Point64
import clipper2.core.PointD
import clipper2.core.Rect64
import clipper2.rectClip.RectClipLines
import com.zenrarex.jvelaser.geometry.Bounds
import com.zenrarex.jvelaser.model.PassSettings
import com.zenrarex.jvelaser.slicing.SlicedLine
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class GCodeGeneratorTest {

    private val once = PassSettings(10.0, 1, 100)
    private val config = GCodeConfig()

    private fun line(vararg xy: Double, settings: PassSettings = once) =
        SlicedLine(PathD((xy.indices step 2).map { PointD(xy[it], xy[it + 1]) }), settings)

    /** The G-code lines between the opening laser-off + prefix and the closing laser-off + suffix. */
    private fun body(gcode: String) = gcode.lines().drop(7).dropLast(7)

    /** Every (X, Y) pair the body moves to, in order. */
    private fun moves(gcode: String) = body(gcode).mapNotNull { Regex("""G1 X(-?[\d.]+) Y(-?[\d.]+)""").matchEntire(it) }
        .map { it.groupValues[1].toDouble() to it.groupValues[2].toDouble() }

    @Test
    fun `cutoff keeps everything inside the free rectangle`() {
        val cutoff = PathsD.of(PathD.of(PointD(0.0, 0.0), PointD(40.7, 0.0), PointD(40.7, 30.5), PointD(0.0, 30.5)))
        val gcode = generateGCode(
            listOf(line(1.0, 1.0, 60.0, 1.0), line(5.0, 10.0, 5.0, 50.0), line(50.0, 40.0, 55.0, 45.0)),
            config, cutoff = cutoff, globalBounds = Bounds(0.0, 0.0, 60.0, 50.0),
        )
        val xy = moves(gcode)
        assertTrue(xy.all { (x, y) -> x in 0.0..40.7 && y in 0.0..30.5 }, "$xy")
        assertTrue((40.7 to 1.0) in xy && (5.0 to 30.5) in xy, "$xy")

        // A line that leaves the rectangle and comes back, or passes right through it, gives one
        // piece per stretch inside.
        fun path(vararg xy: Long) = Path64((xy.indices step 2).map { Point64(xy[it], xy[it + 1]) })
        val pieces = RectClipLines(Rect64(0, 0, 10, 10))
            .execute(Paths64(listOf(path(2, 2, 20, 2, 20, 5, 5, 5, 5, 20, -5, 20, -5, 8, 20, 8))))
        assertEquals(listOf(path(2, 2, 10, 2), path(10, 5, 5, 5, 5, 10), path(0, 8, 10, 8)), pieces)
    }

    @Test
    fun `top-left and centre positioning`() {
        val square = listOf(line(10.0, 10.0, 20.0, 10.0, 20.0, 30.0, 10.0, 30.0, 10.0, 10.0))
        val topLeft = moves(generateGCode(square, config))
        assertEquals(0.0 to 0.0, topLeft.minOf { it.first } to topLeft.minOf { it.second })
        assertEquals(10.0 to 20.0, topLeft.maxOf { it.first } to topLeft.maxOf { it.second })

        val centred = moves(generateGCode(square, config.copy(printFromCenter = true, xOffsetMm = 1.0)))
        assertEquals(-4.0 to -10.0, centred.minOf { it.first } to centred.minOf { it.second })
        assertEquals(6.0 to 10.0, centred.maxOf { it.first } to centred.maxOf { it.second })

        // The whole job's bounds, when given, anchor the packet instead of its own.
        val anchored = moves(generateGCode(square, config, globalBounds = Bounds(0.0, 5.0, 40.0, 40.0)))
        assertEquals(10.0 to 5.0, anchored.minOf { it.first } to anchored.minOf { it.second })
    }

    @Test
    fun `outline mode repeats whole rounds per pass count`() {
        val lines = listOf(line(0.0, 0.0, 1.0, 0.0, settings = once.copy(passes = 3)), line(0.0, 1.0, 1.0, 1.0))
        // Burn ends of each run (the second run is scanned right to left, nearest end first).
        val burns = { g: String -> moves(g).count { it == (1.0 to 0.0) } to moves(g).count { it == (0.0 to 1.0) } }

        // Outline mode: three rounds, each scanning both runs once.
        assertEquals(3 to 3, burns(generateGCode(lines, config, outlineMode = true)))
        // Per-layer mode: the first run is scanned three times back and forth, the second once.
        assertEquals(2 to 1, burns(generateGCode(lines, config, outlineMode = false)))
    }

    @Test
    fun `templates with the wrong placeholder count are rejected`() {
        val lines = listOf(line(0.0, 0.0, 1.0, 0.0))
        listOf(
            config.copy(moveHeadTemplate = "G1 X?"),
            config.copy(headSpeedTemplate = "G1 F? ?"),
            config.copy(laserOnTemplate = "M106 S"),
        ).forEach { assertFailsWith<IllegalArgumentException> { generateGCode(lines, it) } }
    }

    @Test
    fun `emitted numbers, power, feed, travel and splitting`() {
        val gcode = generateGCode(
            listOf(
                line(0.0, 0.0, 5.0, 0.0, settings = PassSettings(2.5, 1, 50)),
                line(5.05, 0.0, 5.05, -0.05, settings = PassSettings(2.5, 1, 50)),
                line(0.0, 10.0, 3.0, 10.0, settings = PassSettings(2.5, 1, 100)),
            ),
            config, globalBounds = Bounds(0.0, 0.0, 10.0, 10.0),
        )
        assertTrue(gcode.contains("\r\n") && !gcode.replace("\r\n", "").contains("\n"))
        assertEquals(
            listOf(
                // Starting at the origin needs no travel. Laser at 50% (128 of 255), 2.5 mm/s
                // (F150) burns, the 5 mm line split into 5/3 mm pieces.
                "G4 P0", "M106 S128", "G4 P0", "G1 F150",
                "G1 X1.6667 Y0", "G1 X3.3333 Y0", "G1 X5 Y0",
                // A 0.05 mm gap is under 0.9 focus spots: no travel, the laser stays on.
                "G1 X5.05 Y-0.05",
                // A jump: laser off, travel at 100 mm/s, laser on at full power, burn speed again;
                // the last line is entered from its nearer end and split in two.
                "G4 P0", "M106 S0", "G4 P10", "G1 F6000", "G1 X3 Y10", "G4 P0", "M106 S255", "G4 P0", "G1 F150", "G1 X1.5 Y10", "G1 X0 Y10",
            ),
            body(gcode),
        )
    }
}
