/*
 * Tests how sliceLayer and sliceLayers turn line and fill layers into SlicedLine paths, each
 * tagged with the PassSettings it is burned with. Each test builds small layers from rectangles or
 * from a Gerber pad and slices them with a given focus diameter. It then groups the resulting
 * paths by their settings and checks their bounds, spacing, order and closure. Because fill, outer
 * shell and inner shell paths carry different settings, comparing settings tells them apart.
 */
package com.zenrarex.jvelaser.slicing

import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD
import com.zenrarex.jvelaser.color.Argb
import com.zenrarex.jvelaser.geometry.boundsOf
import com.zenrarex.jvelaser.io.gerber.BoardLayoutChoice
import com.zenrarex.jvelaser.io.gerber.applyBoardLayout
import com.zenrarex.jvelaser.io.gerber.importGerberCopperLayer
import com.zenrarex.jvelaser.model.FillDirection
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.LineLayer
import com.zenrarex.jvelaser.model.PassSettings
import kotlin.math.hypot
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SlicingTest {

    /**
     * The three settings differ in speed and power, so filtering by equality cleanly separates
     * fill, outer shell and inner shell paths.
     */
    private val fill = PassSettings(10.0, 1, 80)
    private val shell = PassSettings(5.0, 1, 90)
    private val inner = PassSettings(3.0, 1, 70)

    /**
     * Reversing this path, as the hole tests do, gives the opposite winding, which makes the inner
     * rectangle a hole.
     */
    private fun rect(x0: Double, y0: Double, x1: Double, y1: Double) =
        PathD.of(PointD(x0, y0), PointD(x1, y0), PointD(x1, y1), PointD(x0, y1))

    /**
     * Horizontal fill direction is what lets the fill assertions below expect two-point paths with
     * equal Y at both ends.
     */
    private fun fillLayer(vararg paths: PathD, settings: PassSettings = fill, shellCount: Int = 1, innerShellCount: Int = shellCount) =
        FillLayer(
            enabled = true, name = "f", color = Argb.of(0, 0, 0), settings = settings, area = PathsD.of(*paths),
            shellsEnabled = true, shellCount = shellCount, shellSettings = shell,
            innerShellCount = innerShellCount, innerShellSettings = inner, fillDirection = FillDirection.HORIZONTAL,
        )

    /**
     * Keeps slicing order among the matching paths and drops every path with other settings.
     */
    private fun lines(sliced: List<SlicedLine>, settings: PassSettings) = PathsD().apply {
        sliced.filter { it.settings == settings }.forEach { add(it.path) }
    }

    /**
     * The 1e-6 slack absorbs floating-point error in offset and clipped coordinates.
     */
    private fun assertInside(paths: PathsD, x0: Double, y0: Double, x1: Double, y1: Double) {
        val b = boundsOf(paths)
        assertTrue(b.left >= x0 - 1e-6 && b.top >= y0 - 1e-6 && b.right <= x1 + 1e-6 && b.bottom <= y1 + 1e-6, "$b")
    }

    @Test
    fun `line layer keeps its paths and settings`() {
        val paths = PathsD.of(PathD.of(PointD(0.0, 0.0), PointD(5.0, 0.0)), PathD.of(PointD(0.0, 1.0), PointD(5.0, 3.0)))
        val layer = LineLayer(true, "l", Argb.of(0, 0, 0), fill, paths)
        // An enabled line layer is passed through one path per SlicedLine in order, while a
        // disabled one yields nothing.
        assertEquals(paths.map { SlicedLine(it, fill) }, sliceLayer(layer, 0.2, false))
        assertEquals(emptyList(), sliceLayer(layer.copy(enabled = false), 0.2, false))
    }

    @Test
    fun `fill layer gets a shell and parallel fill inside it`() {
        // Focus 0.4: the shell sits 0.2 inside the outline, and fill rows fit between 0.4 and 9.6,
        // which allows at most 24 rows 0.4 apart.
        val sliced = sliceLayer(fillLayer(rect(0.0, 0.0, 10.0, 10.0)), 0.4, false)

        // The shell comes first and runs half a focus inside the outline.
        assertEquals(shell, sliced.first().settings)
        val b = boundsOf(lines(sliced, shell))
        listOf(b.left, b.top).forEach { assertEquals(0.2, it, 0.02) }
        listOf(b.right, b.bottom).forEach { assertEquals(9.8, it, 0.02) }

        // Then horizontal fill lines, one focus apart, inside the shell.
        val fillLines = lines(sliced, fill)
        assertTrue(fillLines.size >= 20, "${fillLines.size} fill lines")
        assertTrue(fillLines.all { it.size == 2 && it[0].y == it[1].y })
        assertInside(fillLines, 0.4, 0.4, 9.6, 9.6)
        // Sorting the row heights and checking neighbours shows the rows are exactly one focus
        // apart, with no row skipped or doubled.
        fillLines.map { it[0].y }.sorted().zipWithNext().forEach { (a, c) -> assertEquals(0.4, c - a, 1e-6) }
        // distinct keeps first-seen order, so a shell path comes before any fill path and no third
        // setting appears.
        assertEquals(listOf(shell, fill), sliced.map { it.settings }.distinct())
    }

    @Test
    fun `inner shells follow the holes of an area`() {
        // A 10 mm square with a 4 mm hole; zero fill passes leave only the walls.
        val layer = fillLayer(rect(0.0, 0.0, 10.0, 10.0), PathD(rect(3.0, 3.0, 7.0, 7.0).reversed()),
            settings = fill.copy(passes = 0), shellCount = 1, innerShellCount = 2)
        assertTrue(fillAreaHasHoles(layer.area))
        assertFalse(fillAreaHasHoles(PathsD.of(rect(0.0, 0.0, 10.0, 10.0))))

        // Focus 0.5: the first inner round lies 0.25 outside the hole edge at 3 and 7, and the
        // second lies 0.75 outside, giving bounds 2.25 to 7.75.
        val sliced = sliceLayer(layer, 0.5, false)
        assertEquals(setOf(shell, inner), sliced.map { it.settings }.toSet())
        // Two rounds around the hole, half a focus and then one and a half focus outside it.
        val innerLines = lines(sliced, inner)
        val b = boundsOf(innerLines)
        assertEquals(2.25, b.left, 0.05)
        assertEquals(7.75, b.right, 0.05)
        assertTrue(innerLines.any { p -> p.all { it.x > 2.6 && it.x < 7.4 && it.y > 2.6 && it.y < 7.4 } }, "first round near the hole")
        assertInside(innerLines, 2.2, 2.2, 7.8, 7.8)
        assertInside(lines(sliced, shell), 0.2, 0.2, 9.8, 9.8)
    }

    @Test
    fun `etch layer is traced around the copper without entering it`() {
        // A 4 x 4 mm pad flashed at (5, 5) covers 3..7 mm, and a 2 mm offset gives a 1..9 mm
        // board.
        val copper = importGerberCopperLayer("%FSLAX24Y24*%%MOMM*%%ADD10R,4X4*%D10*X50000Y50000D03*M02*")
        val etch = applyBoardLayout(copper, BoardLayoutChoice.FromCopperOffset(2.0))[1] as FillLayer
        val sliced = sliceLayer(etch, 0.5, false)

        val all = PathsD().apply { sliced.forEach { add(it.path) } }
        // The first isolation round hugs the 3..7 mm copper pad at half a focus, and nothing
        // comes nearer (a point on the pad would be at distance 0).
        fun distanceToPad(p: PointD) = hypot(maxOf(3.0 - p.x, 0.0, p.x - 7.0), maxOf(3.0 - p.y, 0.0, p.y - 7.0))
        // With a 0.5 mm focus, the closest any point comes to the pad should be half a focus, 0.25
        // mm.
        assertEquals(0.25, all.minOf { p -> p.minOf(::distanceToPad) }, 0.03)
        // Everything stays on the board (1..9 mm), which the fill overlaps by a tenth of a focus.
        assertInside(all, 0.9, 0.9, 9.1, 9.1)
    }

    @Test
    fun `outline mode traces the outer silhouette of enabled layers`() {
        val withHole = fillLayer(rect(0.0, 0.0, 10.0, 10.0), PathD(rect(3.0, 3.0, 7.0, 7.0).reversed()))
        val line = LineLayer(true, "l", Argb.of(0, 0, 0), fill, PathsD.of(PathD.of(PointD(20.0, 5.0), PointD(30.0, 5.0))))
        val disabled = fillLayer(rect(40.0, 0.0, 50.0, 10.0)).copy(enabled = false)
        val outline = PassSettings(2.0, 3, 100)

        // The disabled layer adds nothing, and the square's hole is not traced, so exactly two
        // closed loops result.
        val sliced = sliceLayers(listOf(withHole, line, disabled), 0.5, true, outline)

        // One loop around the square (its hole skipped) and one around the line's burn footprint.
        assertEquals(2, sliced.size)
        assertTrue(sliced.all { it.settings == outline && it.path.first() == it.path.last() })
        val (square, stroke) = sliced.map { PathsD.of(it.path) }.sortedBy { boundsOf(it).left }
        assertInside(square, -0.01, -0.01, 10.01, 10.01)
        assertEquals(10.0, boundsOf(square).width, 0.05)
        // The line runs from 20 to 30 at y 5, so a 0.5 mm focus footprint stays within 19.5..30.5
        // by 4.5..5.5 and is wider than 10 mm.
        assertInside(stroke, 19.5, 4.5, 30.5, 5.5)
        assertTrue(boundsOf(stroke).width > 10.0)
    }
}
