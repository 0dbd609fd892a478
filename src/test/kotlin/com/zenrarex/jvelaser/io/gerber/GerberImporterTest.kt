package com.zenrarex.jvelaser.io.gerber

import clipper2.Clipper
import clipper2.core.PathsD
import com.zenrarex.jvelaser.geometry.Bounds
import com.zenrarex.jvelaser.geometry.boundsOf
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.LineLayer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GerberImporterTest {

    private val header = "%FSLAX24Y24*%\n%MOMM*%\n"

    // Two 2 x 2 mm pads at (5, 5) and (15, 5) joined by a 1 mm track: 16 mm² of copper.
    private val copperText = header + """
        %ADD10C,1.0*%
        %ADD11R,2.0X2.0*%
        D11*
        X50000Y50000D03*
        X150000Y50000D03*
        D10*
        X50000Y50000D02*
        X150000Y50000D01*
        M02*
    """.trimIndent()

    // A 20 x 10 mm board outline drawn as one closed stroke.
    private val outlineText = header + """
        %ADD10C,0.1*%
        D10*
        X0Y0D02*
        X200000Y0D01*
        X200000Y100000D01*
        X0Y100000D01*
        X0Y0D01*
        M02*
    """.trimIndent()

    private fun area(paths: PathsD) = abs(Clipper.area(paths))

    private fun assertBounds(expected: Bounds, paths: PathsD, tolerance: Double = 1e-3) {
        val b = boundsOf(paths)
        listOf(expected.left to b.left, expected.top to b.top, expected.right to b.right, expected.bottom to b.bottom)
            .forEach { (e, a) -> assertEquals(e, a, tolerance, "bounds $b") }
    }

    @Test
    fun `copper layer and the three board layouts`() {
        val copper = importGerberCopperLayer(copperText)
        assertEquals(16.0, area(copper.area), 0.01)
        assertBounds(Bounds(4.0, 4.0, 16.0, 6.0), copper.area)

        assertEquals(listOf(copper), applyBoardLayout(copper, BoardLayoutChoice.None))

        val offset = applyBoardLayout(copper, BoardLayoutChoice.FromCopperOffset(1.0))
        assertEquals(listOf("Copper", "Etch", "Mechanical"), offset.map { it.name })
        assertFalse(offset[0].enabled)
        val etch = offset[1] as FillLayer
        assertTrue(etch.isEtchLayer)
        assertEquals(0, etch.shellCount)
        assertEquals(2, etch.innerShellCount)
        assertBounds(Bounds(3.0, 3.0, 17.0, 7.0), etch.area, 0.01)
        // The etch area is the copper grown by 1 mm (48.37 mm²) less the copper itself.
        assertEquals(48.37 - 16.0, area(etch.area), 0.15)
        assertEquals(0.0, area(Clipper.intersect(etch.area, copper.area, GERBER_FILL_RULE)), 0.01)
        val mechanical = offset[2] as LineLayer
        assertBounds(Bounds(3.0, 3.0, 17.0, 7.0), mechanical.paths, 0.01)
        assertTrue(mechanical.paths.all { it.first() == it.last() }, "closed perimeters")

        val fromFile = applyBoardLayout(copper, BoardLayoutChoice.FromMechanicalGerberFile(outlineText))
        val fileEtch = fromFile[1] as FillLayer
        assertEquals(200.0 - 16.0, area(fileEtch.area), 0.05)
        assertBounds(Bounds(0.0, 0.0, 20.0, 10.0), fileEtch.area, 0.01)
        // The mechanical layer follows the outline's centre line.
        val centerline = (fromFile[2] as LineLayer).paths.single()
        assertEquals(5, centerline.size)
        assertBounds(Bounds(0.0, 0.0, 20.0, 10.0), PathsD.of(centerline), 1e-9)
    }

    @Test
    fun `bad input raises GerberFormatException`() {
        listOf(
            header + "X10000Y10000D01*",            // no aperture selected
            header + "G91*",                        // incremental coordinates
            "%MOXX*%",                              // unknown units
            "%FSLAX24Y35*%",                        // X and Y formats differ
            "%FSLAX24Y24*",                         // unterminated block
            header + "%ADD10Q,1*%",                 // undefined aperture template
            header + "%ADD10C,1*%%ADD10C,2*%",      // aperture defined twice
            header + "%ADD10C,1*%D10*X1Y1D01",      // missing '*'
            header + "M05*",                        // unsupported M code
            header + "%AMBAD*1,1,1+*%%ADD10BAD*%",  // expression ends with an operator
        ).forEach { text ->
            assertFailsWith<GerberFormatException>(text) { importGerberCopperLayer(text) }
        }
    }

    @Test
    fun `coordinate format, units and clear polarity`() {
        fun flash(format: String, units: String, x: String) =
            readGerberLayer("%FSLAX$format*%%MO$units*%%ADD10R,0.5X0.5*%D10*X${x}Y0D03*M02*")

        // X2.4 and X2.3 place the same pad; inches are scaled to millimetres, aperture sizes too.
        assertBounds(Bounds(9.75, -0.25, 10.25, 0.25), flash("24Y24", "MM", "100000"))
        assertBounds(Bounds(9.75, -0.25, 10.25, 0.25), flash("23Y23", "MM", "10000"))
        assertBounds(Bounds(25.4 - 6.35, -6.35, 25.4 + 6.35, 6.35), flash("24Y24", "IN", "10000"))

        // A clear flash cuts a hole into what was drawn dark before it, and dark polarity
        // afterwards draws again.
        val layer = readGerberLayer(header + """
            %ADD10R,4.0X4.0*%%ADD11R,2.0X2.0*%
            D10*X0Y0D03*
            %LPC*%D11*X0Y0D03*
            %LPD*%X100000Y0D03*
        """.trimIndent())
        assertEquals(16.0 - 4.0 + 4.0, area(layer), 1e-6)

        // Step and repeat flashes the pad on a 2 x 1 grid, 10 mm apart; after the bare SR that
        // closes the block, a pad is flashed once.
        val repeated = readGerberLayer(header + "%SRX2Y1I10.0J0*%%ADD10R,0.5X0.5*%D10*X0Y0D03*%SR*%X0Y50000D03*")
        assertBounds(Bounds(-0.25, -0.25, 10.25, 5.25), repeated)
        assertEquals(3 * 0.25, area(repeated), 1e-6)

        // Coordinates without a D code draw (implicit D01), at zero and negative positions too.
        val square = readGerberCenterlines(header + "X-50000Y-50000D02*X50000Y-50000*X50000Y0*X0Y0*X-50000Y0*X-50000Y-50000*")
        assertEquals(6, square.single().size)
        assertBounds(Bounds(-5.0, -5.0, 5.0, 0.0), square, 1e-9)
    }

    @Test
    fun `regions, arcs and aperture macros`() {
        // A region closed by a counter-clockwise half circle below the X axis (radius 10 mm).
        val region = readGerberLayer(header + """
            G75*G36*
            X0Y0D02*
            G03X200000Y0I100000J0D01*
            G01X0Y0D01*
            G37*
        """.trimIndent())
        assertEquals(PI * 100.0 / 2.0, area(region), 0.5)
        assertBounds(Bounds(0.0, -10.0, 20.0, 0.0), region, 0.01)

        fun macroFlash(body: String) = readGerberLayer(header + "%AMM*$body*%%ADD10M*%D10*X0Y0D03*")
        // Primitive 21: centred 4 x 2 rectangle at (1, 1).
        assertBounds(Bounds(-1.0, 0.0, 3.0, 2.0), macroFlash("21,1,4,2,1,1,0"))
        // Primitive 22: 4 x 2 rectangle whose lower-left corner is (1, 1).
        assertBounds(Bounds(1.0, 1.0, 5.0, 3.0), macroFlash("22,1,4,2,1,1,0"))
        // Primitive 4: a triangle outline, rotated by 90 degrees.
        assertBounds(Bounds(-2.0, 0.0, 0.0, 3.0), macroFlash("4,1,3,0,0,3,0,0,2,0,0,90"))
        // Variables and arithmetic: $1 = 2 X 3 - 1 = 5 is the circle's diameter, and an
        // exposure-off circle punches a 2 mm hole.
        assertEquals(PI * (6.25 - 1.0), area(macroFlash("$1=2X3-1*1,1,$1,0,0*1,0,2,0,0")), 0.05)
        // Built-in obround: a 4 x 2 stadium.
        val obround = readGerberLayer(header + "%ADD10O,4X2*%D10*X0Y0D03*")
        assertEquals(2.0 * 2.0 + PI, area(obround), 0.02)
    }
}
