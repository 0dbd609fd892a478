/*
 * Exercises AppState through its public calls as the window would use them. Each test builds a
 * state on in-memory stores and an unpurchased licence, then opens files written into a per-test
 * temporary directory. It changes settings and checks the resulting layers, status, estimate and
 * G-code text. The SVG, ASCII STL, Gerber and PNG content is made on the fly, so every expected
 * size follows from the numbers in those strings. Licence-dependent cases share one LicenseManager
 * with the state, so setting purchased on the manager changes what the state allows.
 */
package com.zenrarex.jvelaser.app

import com.zenrarex.jvelaser.geometry.boundsOf
import com.zenrarex.jvelaser.io.gerber.BoardLayoutChoice
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.Layer
import com.zenrarex.jvelaser.model.LineLayer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import clipper2.core.PathsD

/** Drives AppState the way the window does: open a file, edit settings, read the status and G-code. */
class AppStateTest {
    /**
     * JUnit injects a fresh directory for each test, so file names can repeat across tests without
     * clashing.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * Writes the text under the given name and returns the file; reusing a name overwrites the
     * earlier content.
     */
    private fun file(name: String, text: String): File = dir.resolve(name).toFile().apply { writeText(text) }

    // 200 x 80 user units, 0.25 mm each: a red square and a green stroke.
    private val svg = """
        <svg xmlns="http://www.w3.org/2000/svg" width="200" height="80" viewBox="0 0 200 80">
          <rect x="0" y="0" width="40" height="40" fill="#ff0000"/>
          <path d="M0 80 L200 80" stroke="#00a000" stroke-width="2" fill="none"/>
        </svg>""".trimIndent()

    /**
     * Two triangles at z = 1 form a 10 × 10 square, and one small triangle lies at z = 0, so the
     * model spans two heights.
     */
    private val stl = """
        solid flat
        facet normal 0 0 1 outer loop vertex 0 0 1 vertex 10 0 1 vertex 10 10 1 endloop endfacet
        facet normal 0 0 1 outer loop vertex 0 0 1 vertex 10 10 1 vertex 0 10 1 endloop endfacet
        facet normal 0 0 1 outer loop vertex 12 0 0 vertex 14 0 0 vertex 12 2 0 endloop endfacet
        endsolid flat""".trimIndent()

    // A 10 x 5 mm copper trace, 1 mm wide, in 2.4 millimetre coordinates.
    private val gerber = "%FSLAX24Y24*%\n%MOMM*%\n%ADD10C,1.0*%\nD10*\nX0Y0D02*\nX100000Y0D01*\nX100000Y50000D01*\nM02*\n"

    /**
     * Builds a 20 × 10 image in three colours: black in columns 0–9, blue in columns 10–14, and
     * white in columns 15–19 from the background fill. Each call rewrites picture.png.
     */
    private fun png(): File = dir.resolve("picture.png").toFile().also { f ->
        val image = BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE; g.fillRect(0, 0, 20, 10)
        g.color = Color.BLACK; g.fillRect(0, 0, 10, 10)
        g.color = Color.BLUE; g.fillRect(10, 0, 5, 10)
        g.dispose()
        ImageIO.write(image, "png", f)
    }

    /**
     * Fails the test unless the status is an estimate, for example when nothing is left to print;
     * otherwise returns its seconds.
     */
    private fun AppState.estimatedSeconds(): Double = assertIs<PrintStatus.Estimated>(status).seconds

    @Test
    fun `opening each file type shows its layers and the estimated time`() {
        val state = testAppState()
        state.openFile(file("drawing.svg", svg))
        assertNull(state.lastError)
        // The rectangle becomes a fill layer and the stroked path becomes a line layer, in that
        // order.
        assertEquals(listOf(FillLayer::class, LineLayer::class), state.layers.map { it::class })
        // 200 user units × 0.25 mm = 50 mm.
        assertEquals(50.0, state.originalSizeMm.width, 0.5)
        assertTrue(state.estimatedSeconds() > 0)

        state.openFile(file("model.stl", stl))
        assertNull(state.lastError)
        // Layers are named by height, with the z = 1 facets first.
        assertEquals(listOf("1.0mm", "0.0mm"), state.layers.map { it.name })
        assertTrue(state.estimatedSeconds() > 0)

        state.openFile(png())
        assertNull(state.lastError)
        // Black and blue are burnt, white is left off by default.
        assertEquals(listOf(true, true, false), state.layers.sortedBy { it.color.r + it.color.g + it.color.b }.map { it.enabled })
        // One pixel per focus spot: 20 x 10 pixels at the default 0.2 mm focus.
        assertEquals(4.0, state.printWidthMm, 1e-9)

        // In the 2.4 format, X100000 is 10.0000 mm, so the trace runs 10 mm across and 5 mm up.
        // With the 1 mm round aperture its outline spans 11 × 6 mm.
        state.openFile(file("board.gtl", gerber))
        // Until a board layout is chosen, the copper layer is shown alone, and it is also the
        // pending value.
        val copper = assertNotNull(state.pendingGerberBoardLayout)
        assertEquals(listOf(copper), state.layers)
        // A 2 mm offset from the copper builds copper, etch and mechanical layers, and only the
        // copper is left off.
        state.resolveGerberBoardLayout(BoardLayoutChoice.FromCopperOffset(2.0))
        assertNull(state.pendingGerberBoardLayout)
        assertEquals(listOf("Copper", "Etch", "Mechanical"), state.layers.map { it.name })
        assertEquals(listOf(false, true, true), state.layers.map { it.enabled })
        // The board reaches 2 mm past the 11 x 6 mm copper on every side.
        assertEquals(15.0, state.originalSizeMm.width, 0.05)
        assertTrue(state.estimatedSeconds() > 0)

        // Another file opened before the board layout is chosen drops the pending choice.
        state.openFile(file("board.gtl", gerber))
        state.openFile(file("drawing.svg", svg))
        assertNull(state.pendingGerberBoardLayout)
    }

    @Test
    fun `unsupported and broken files show their error and nothing to print`() {
        val state = testAppState()
        state.openFile(file("notes.txt", "hello"))
        // The message names the file extension as given, dot included.
        assertEquals("Unsupported file type: .txt", state.lastError)
        // A facet without vertices fails to parse, so the error is set and the status is
        // NothingToPrint.
        state.openFile(file("broken.stl", "solid x facet endsolid"))
        assertNotNull(state.lastError)
        assertEquals(PrintStatus.NothingToPrint, state.status)
        // A good file clears the error again.
        state.openFile(file("drawing.svg", svg))
        assertNull(state.lastError)
    }

    @Test
    fun `print size, scale and mirror reshape the layers`() {
        val state = testAppState()
        state.openFile(file("drawing.svg", svg))
        val before = state.estimatedSeconds()
        // Setting the print width rescales from the 50 mm original: 100 / 50 = 200 %. The longer
        // paths raise the estimate.
        state.printWidthMm = 100.0
        assertEquals(200.0, state.scaleXPercent, 1e-3)
        // scaledLayers carries the scale, so its combined bounds match the new width.
        assertEquals(100.0, state.scaledLayers().allBounds().width, 0.5)
        assertTrue(state.estimatedSeconds() > before)

        // The red square sits at the left; mirrored, it sits at the right of the print.
        val red = { s: AppState -> boundsOf((s.scaledLayers()[0] as FillLayer).area) }
        assertTrue(red(state).left < 1.0)
        state.updateMirror(true)
        // At 200 % the 40-unit square is 20 mm wide; mirrored across the 100 mm print, it ends at
        // the right edge, 100 mm.
        assertEquals(100.0, red(state).right, 0.5)
    }

    @Test
    fun `raster images are re-imported on size, mirror and layer toggle`() {
        val state = testAppState()
        state.openFile(png())
        // The black layer is the one whose colour components sum to zero.
        val black = state.layers.indexOfFirst { it.color.r + it.color.g + it.color.b == 0 }
        // Reads state.layers, not scaledLayers, so a change here shows that the raster was
        // imported again.
        val blackLeft = { boundsOf((state.layers[black] as LineLayer).paths).left }
        assertTrue(blackLeft() < 0.5)
        state.updateMirror(true)
        // Black covers pixels 0–9, which is 0 to 2 mm at 0.2 mm per pixel; mirrored in the 4 mm
        // print, it moves to 2–4 mm.
        assertTrue(blackLeft() > 1.5)

        // The raster is re-imported 8 mm wide, so the rightmost path of any layer ends near 8 mm.
        state.printWidthMm = 8.0
        assertEquals(8.0, state.layers.map { it as LineLayer }.map { boundsOf(it.paths) }.maxOf { it.right }, 0.5)

        // A toggle keeps the user's settings of every layer.
        state.updateLayer(black) { (it as LineLayer).copy(settings = it.settings.copy(passes = 3)) }
        // The toggle re-imports the raster, yet the edited passes survive at the same index.
        state.toggleLayerEnabled(black)
        assertFalse(state.layers[black].enabled)
        assertEquals(3, state.layers[black].settings.passes)

        // Ten colours in 6 x 2 pixels: one of the seven colour partitions gets no pixel, and its
        // empty layer is not shown. A toggle still flips only the chosen layer.
        val colours = intArrayOf(0x73dfd9, 0x5a269e, 0xcc33f8, 0x22f02b, 0xcc33f8, 0x46dd8c, 0xc870e5, 0xcc33f8, 0xca54d2, 0x04ff85, 0xcde196, 0x90ba0c)
        // Colours fill the pixels row by row: index i goes to column i % 6 and row i / 6.
        val image = BufferedImage(6, 2, BufferedImage.TYPE_INT_RGB).apply { colours.forEachIndexed { i, c -> setRGB(i % 6, i / 6, c) } }
        state.openFile(dir.resolve("colours.png").toFile().also { ImageIO.write(image, "png", it) })
        val before = state.layers
        assertEquals(6, before.size)
        state.updateLayer(5) { (it as LineLayer).copy(settings = it.settings.copy(passes = 3)) }
        state.toggleLayerEnabled(5)
        // enabled != (i == 5) flips the flag only at index 5, so every other layer must keep its
        // colour and state.
        assertEquals(before.mapIndexed { i, layer -> layer.color to (layer.enabled != (i == 5)) }, state.layers.map { it.color to it.enabled })
        assertEquals(3, state.layers[5].settings.passes)
    }

    @Test
    fun `outline mode slices the enabled layers together at the outline settings`() {
        val state = testAppState()
        state.openFile(file("drawing.svg", svg))
        state.updateOutlineOnly(true)
        state.updateOutlineSettings { it.copy(passes = 2, powerPercent = 40) }
        // Every sliced line carries the outline settings rather than its own layer's settings.
        val lines = state.currentSlicedLines()
        assertTrue(lines.isNotEmpty())
        assertTrue(lines.all { it.settings == state.outlineSettings })
        // 40 % power appears as S102, which is consistent with 0.4 × 255.
        assertTrue(state.generateGCodeText().contains("M106 S102"))
    }

    @Test
    fun `layer edits recompute the estimate and disabled layers print nothing`() {
        val state = testAppState()
        state.openFile(file("drawing.svg", svg))
        val line = state.layers.indexOfFirst { it is LineLayer }
        val before = state.estimatedSeconds()
        // Three passes on the line layer lengthen the job.
        state.updateLayer(line) { (it as LineLayer).copy(settings = it.settings.copy(passes = 3)) }
        assertTrue(state.estimatedSeconds() > before)
        // Toggling every index turns all layers off; the NothingToPrint status shows they were all
        // on after opening.
        state.layers.indices.forEach { state.toggleLayerEnabled(it) }
        assertEquals(PrintStatus.NothingToPrint, state.status)
    }

    @Test
    fun `focus point size below the free minimum needs the purchase`() {
        // One manager is shared with the state, so setting purchased on it changes what the state
        // accepts.
        val license = testLicenseManager()
        val state = testAppState(licenseManager = license)
        // Unpurchased, 0.05 mm is raised to the free minimum of 0.1 mm.
        state.setFocusPointSizeMm(0.05)
        assertEquals(0.1, state.gcodeConfig.focusPointSizeMm)

        license.purchased = true
        state.setFocusPointSizeMm(0.05)
        assertEquals(0.05, state.gcodeConfig.focusPointSizeMm)
        // Even when purchased, values are raised to a floor of 0.004 mm.
        state.setFocusPointSizeMm(0.001)
        assertEquals(0.004, state.gcodeConfig.focusPointSizeMm)

        // A revoked licence raises the focus back to the free minimum.
        license.purchased = false
        // The callback is invoked by hand, as a revalidation answered Invalid would do, and the
        // state raises the focus again.
        license.onPurchasedRevoked()
        assertEquals(0.1, state.gcodeConfig.focusPointSizeMm)
    }

    @Test
    fun `G-code settings are remembered between runs and reset to the defaults`() {
        // The store is shared with a second state below, to show that the settings persist.
        val store = InMemoryGCodeConfigStore()
        val state = testAppState(gcodeConfigStore = store)
        state.gcodeConfig = state.gcodeConfig.copy(prefix = "G21", xOffsetMm = 5.0)
        state.setFocusPointSizeMm(0.3)
        state.updateOutlineSettings { it.copy(passes = 4) }
        // A new state on the same store loads the saved prefix.
        assertEquals("G21", testAppState(gcodeConfigStore = store).gcodeConfig.prefix)

        // Reset writes the default config back to the store and returns the outline passes to 1.
        state.resetGCodeConfig()
        assertEquals(com.zenrarex.jvelaser.gcode.GCodeConfig(), store.stored)
        assertEquals(1, state.outlineSettings.passes)
    }

    @Test
    fun `saved G-code is clipped to the free cutoff until purchased`() {
        val license = testLicenseManager()
        val state = testAppState(licenseManager = license)
        // A 60 mm long stroke, 5 mm high.
        state.openFile(file("wide.svg", """<svg xmlns="http://www.w3.org/2000/svg" width="240" height="20" viewBox="0 0 240 20"><path d="M0 0 L240 0 L240 20" stroke="#000000" fill="none"/></svg>"""))
        assertTrue(state.exceedsFreeCutoff)
        // Unpurchased, the largest X written falls short of the 60 mm stroke end.
        assertEquals(40.7, state.generateGCodeText().maxX(), 1e-3)

        license.purchased = true
        // Once purchased, the same state reports no cutoff and writes the full 60 mm.
        assertFalse(state.exceedsFreeCutoff)
        assertNull(state.currentCutoff())
        assertEquals(60.0, state.generateGCodeText().maxX(), 1e-3)
    }

    /**
     * Merges every layer's geometry into one set of paths, giving a single bounding box. Any layer
     * that is not a FillLayer is cast to LineLayer.
     */
    private fun List<Layer>.allBounds() = boundsOf(PathsD().also { all ->
        forEach { layer -> all.addAll(if (layer is FillLayer) layer.area else (layer as LineLayer).paths) }
    })

    /**
     * Returns the largest number that follows an X in the text; maxOf throws if the G-code has no
     * X word at all.
     */
    private fun String.maxX(): Double = Regex("X(-?[0-9.]+)").findAll(this).maxOf { it.groupValues[1].toDouble() }
}
