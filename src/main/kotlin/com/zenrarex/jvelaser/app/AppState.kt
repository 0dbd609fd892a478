package com.zenrarex.jvelaser.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD
import com.zenrarex.jvelaser.app.licensing.AppleIapPurchaseManager
import com.zenrarex.jvelaser.app.licensing.DistributionChannel
import com.zenrarex.jvelaser.app.licensing.LicenseManager
import com.zenrarex.jvelaser.app.licensing.currentDistributionChannel
import com.zenrarex.jvelaser.color.Argb
import com.zenrarex.jvelaser.gcode.GCodeConfig
import com.zenrarex.jvelaser.gcode.generateGCode
import com.zenrarex.jvelaser.geometry.Bounds
import com.zenrarex.jvelaser.geometry.boundsOf
import com.zenrarex.jvelaser.io.gerber.BoardLayoutChoice
import com.zenrarex.jvelaser.io.gerber.applyBoardLayout
import com.zenrarex.jvelaser.io.gerber.importGerberCopperLayer
import com.zenrarex.jvelaser.io.raster.RasterImage
import com.zenrarex.jvelaser.io.raster.RasterImporter
import com.zenrarex.jvelaser.io.stl.importStlFile
import com.zenrarex.jvelaser.io.svg.SvgImporter
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.Layer
import com.zenrarex.jvelaser.model.LineLayer
import com.zenrarex.jvelaser.model.PassSettings
import com.zenrarex.jvelaser.slicing.DEFAULT_OUTLINE_SETTINGS
import com.zenrarex.jvelaser.slicing.SlicedLine
import com.zenrarex.jvelaser.slicing.sliceLayer
import com.zenrarex.jvelaser.slicing.sliceLayers
import java.io.File
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import clipper2.Clipper

/**
 * The single source of truth for the app: the loaded layers, the global
 * scale/mirror, the slicing and G-code settings, the popups, and the [status]
 * line derived from them. Built on Compose snapshot state, so the UI observes it
 * while tests can drive it without a display.
 *
 * @param uiDispatcher Main-UI dispatcher handed to the licensing backends.
 * @param sliceLayerFn/[sliceLayersFn] Slicing functions, injectable for tests.
 * @param gcodeConfigStore Where the laser [GCodeConfig] is remembered between runs.
 */
class AppState(
    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Swing,
    private val sliceLayerFn: (
        Layer, focusPointSizeMm: Double, tightJoinWorkaround: Boolean,
    ) -> List<SlicedLine> = ::sliceLayer,
    private val sliceLayersFn: (
        List<Layer>, focusPointSizeMm: Double, tightJoinWorkaround: Boolean,
        outlineSettings: PassSettings,
    ) -> List<SlicedLine> = ::sliceLayers,
    private val gcodeConfigStore: GCodeConfigStore = PreferencesGCodeConfigStore(),
    /**
     * How this build is distributed; picks the purchase backend that [purchased]
     * asks. Defaults to the running build's channel.
     */
    val distributionChannel: DistributionChannel = currentDistributionChannel(),
    /** Off-Store licensing backend. */
    val licenseManager: LicenseManager = LicenseManager(uiDispatcher),
    /**
     * macOS App Store purchase backend, asked by [purchased] on
     * [DistributionChannel.MACOS_APP_STORE].
     */
    val appleIapManager: AppleIapPurchaseManager = AppleIapPurchaseManager(uiDispatcher),
) {
    /**
     * Going through setFocusPointSizeMm persists the raised value and rebuilds the geometry at the
     * new focus size.
     */
    init {
        // On a revoked purchase, a focus size below the free minimum is raised
        // back to 0.1 mm.
        licenseManager.onPurchasedRevoked = {
            if (gcodeConfig.focusPointSizeMm < 0.1) setFocusPointSizeMm(0.1)
        }
    }

    /** Loaded, *unscaled* layers. */
    var layers: List<Layer> by mutableStateOf(emptyList())

    /** Unscaled bounds of [layers] (mm). */
    var originalSizeMm: Bounds by mutableStateOf(Bounds.EMPTY)

    /** The open file's name, or null if none. */
    var fileName: String? by mutableStateOf(null)

    /** Print width/height as percentages of [originalSizeMm] (100 = natural size). */
    var scaleXPercent: Double by mutableStateOf(100.0)
    var scaleYPercent: Double by mutableStateOf(100.0)

    /** Lines mode (render strokes) vs Solid (render the engraved fill). */
    var showLines: Boolean by mutableStateOf(false)

    /**
     * "Print image outline only": when on, the enabled layers are sliced
     * together as an outline at [outlineSettings] ([updateOutlineOnly]).
     */
    var outlineOnly: Boolean by mutableStateOf(false)
        private set

    /** Raster source to reimport at the chosen size; null for SVG/Gerber/STL. */
    private var rasterImage: RasterImage? by mutableStateOf(null)

    /** The raster importer's last layers, empty ones included: one per colour partition, in its order. */
    private var rasterImportLayers: List<Layer> = emptyList()

    /** Mirror left-right; raster images are reimported mirrored. */
    var mirror: Boolean by mutableStateOf(false)
        private set

    /**
     * Pass settings for the outline-only mode ([outlineOnly]). Kept outside
     * [layers]; reset via [resetGCodeConfig].
     */
    var outlineSettings: PassSettings by mutableStateOf(DEFAULT_OUTLINE_SETTINGS)

    /**
     * The laser's G-code settings, loaded from [gcodeConfigStore] at
     * construction — change them only through [gcodeConfig] so every change is
     * persisted.
     */
    private var gcodeConfigState: GCodeConfig by mutableStateOf(gcodeConfigStore.load())
    var gcodeConfig: GCodeConfig
        get() = gcodeConfigState
        set(value) {
            // Set the state before saving, so observers see the new value even if saving throws.
            // Every write through this setter is persisted, including clamps and resets.
            gcodeConfigState = value
            gcodeConfigStore.save(value)
        }

    /** Whether the "G-code Settings" block is expanded in the left panel. */
    var gcodeConfigExpanded: Boolean by mutableStateOf(false)

    /**
     * Whether the Pro version is purchased: the Mac App Store build asks
     * [AppleIapPurchaseManager.purchased], every other build
     * [LicenseManager.purchased].
     */
    val purchased: Boolean
        get() = if (distributionChannel == DistributionChannel.MACOS_APP_STORE) {
            // Read on every access, so a purchase or revocation shows up without extra state here.
            appleIapManager.purchased
        } else {
            licenseManager.purchased
        }

    /** Whether the purchase dialog is shown. */
    var showPurchasePopup: Boolean by mutableStateOf(false)

    /** Whether the purchase dialog is shown in its licensed mode. */
    var showLicensedPopup: Boolean by mutableStateOf(false)

    /** Whether the license-attribution popup is shown. */
    var showAttributionsPopup: Boolean by mutableStateOf(false)

    /** Whether the purchase success popup is shown. */
    var showPurchaseSuccessPopup: Boolean by mutableStateOf(false)

    /** Current print status line. */
    var status: PrintStatus by mutableStateOf(PrintStatus.NothingToPrint); private set

    /**
     * The most recent open/slicing failure — null when the last file opened
     * without error.
     */
    var lastError: String? by mutableStateOf(null)

    /**
     * A freshly opened Gerber copper layer still waiting for its board-layout
     * choice ([resolveGerberBoardLayout]).
     */
    var pendingGerberBoardLayout: FillLayer? by mutableStateOf(null)
        private set

    /**
     * "Print width" in mm, derived from the width percent. Setting it sets the
     * width percent.
     */
    var printWidthMm: Double
        get() = originalSizeMm.width * scaleXPercent / 100.0
        set(mm) {
            // With empty bounds, for example before any file is loaded, setting a print size is
            // ignored. Example: a 50 mm wide original set to 75 mm gives 150%.
            if (originalSizeMm.width > 0) updateScaleXPercent(mm / originalSizeMm.width * 100.0)
        }

    /** "Print height" in mm (same percent semantics as [printWidthMm]). */
    var printHeightMm: Double
        get() = originalSizeMm.height * scaleYPercent / 100.0
        set(mm) {
            if (originalSizeMm.height > 0) updateScaleYPercent(mm / originalSizeMm.height * 100.0)
        }

    /** The lowest selectable focus point size: 0.004 mm when purchased, else 0.1 mm. */
    val minFocusPointSizeMm: Double get() = if (purchased) 0.004 else 0.1

    /** Whether the print size goes beyond the free version's area without a purchase. */
    val exceedsFreeCutoff: Boolean
        get() = !purchased &&
            (printWidthMm > FREE_VERSION_CUTOFF_MM.right ||
                printHeightMm > FREE_VERSION_CUTOFF_MM.bottom)

    /** Width percent, then recompute/reimport. */
    fun updateScaleXPercent(percent: Double) {
        // Keeps the scale positive, so a zero or negative entry never collapses the print to
        // nothing.
        scaleXPercent = percent.coerceAtLeast(0.01)
        onSizeOrFocusChanged()
    }

    /** Height percent, then recompute/reimport. */
    fun updateScaleYPercent(percent: Double) {
        scaleYPercent = percent.coerceAtLeast(0.01)
        onSizeOrFocusChanged()
    }

    /**
     * Set the focus point size, clamped to [minFocusPointSizeMm], then
     * recompute/reimport like any other size input.
     */
    fun setFocusPointSizeMm(mm: Double) {
        // The minimum is read at call time, so without a purchase anything below 0.1 mm is raised
        // to 0.1 mm.
        gcodeConfig = gcodeConfig.copy(
            focusPointSizeMm = mm.coerceAtLeast(minFocusPointSizeMm),
        )
        onSizeOrFocusChanged()
    }

    /** Mirror toggle, then recompute/reimport (raster re-renders mirrored). */
    fun updateMirror(value: Boolean) {
        mirror = value
        onSizeOrFocusChanged()
    }

    /**
     * Layer geometry (size, mirror, focus) changed: a raster image is reimported
     * at the current settings; everything else is recomputed.
     */
    private fun onSizeOrFocusChanged() {
        // Raster layers are never scaled by scaledLayers, so every geometry change has to
        // re-render the image.
        if (rasterImage != null) reimportRaster() else recompute()
    }

    /** Per-layer enable checkbox, then recompute. */
    fun toggleLayerEnabled(index: Int) {
        // A raster image goes through a reimport with the toggled enabled set,
        // since a re-enabled layer needs the image rendered into it.
        rasterImage?.let {
            // The enabled flags follow the importer's partitions, empty ones included, with only this
            // layer's colour flipped. The reimport replaces the layers, so the non-raster path below
            // must not also run.
            val toggled = layers[index].color
            val next = rasterImportLayers.map { layer ->
                if (layer.color == toggled) !layer.enabled else layer.enabled
            }
            reimportRaster(enabledOverride = next)
            return
        }
        // Layer has two subtypes here, each copied through its own copy. An index outside layers
        // throws.
        layers = layers.toMutableList().also { list ->
            list[index] = when (val layer = list[index]) {
                is LineLayer -> layer.copy(enabled = !layer.enabled)
                is FillLayer -> layer.copy(enabled = !layer.enabled)
            }
        }
        recompute()
    }

    /** Replace one layer via [transform] (live settings edits), then recompute. */
    fun updateLayer(index: Int, transform: (Layer) -> Layer) {
        layers = layers.toMutableList().also { it[index] = transform(it[index]) }
        recompute()
    }

    /**
     * Replace the outline-only pass settings, then recompute — mirrors
     * [updateLayer].
     */
    fun updateOutlineSettings(transform: (PassSettings) -> PassSettings) {
        outlineSettings = transform(outlineSettings)
        recompute()
    }

    /** Flip outline-only mode, then recompute. */
    fun updateOutlineOnly(value: Boolean) {
        outlineOnly = value
        recompute()
    }

    /**
     * Load [file], choosing the importer by extension. On failure the error
     * message is stored in [lastError].
     */
    fun openFile(file: File) {
        lastError = null
        try {
            rasterImage = null
            // A board-layout choice still pending belongs to the previous file.
            pendingGerberBoardLayout = null
            fileName = file.name
            scaleXPercent = 100.0
            scaleYPercent = 100.0
            // Empty bounds make reimportRaster fall back to the image's native size instead of the
            // previous file's print size.
            originalSizeMm = Bounds.EMPTY
            layers = when {
                // Extensions are compared lowercased, so ".SVG" and ".svg" both match.
                file.extension.lowercase() == "stl" -> dropEmpty(importStlFile(file))
                file.extension.lowercase() == "svg" ->
                    dropEmpty(SvgImporter.import(file).layers)
                // Gerber: the copper layer only; the board-layout choice stays
                // pending until [resolveGerberBoardLayout].
                file.extension.lowercase() in GERBER_EXTENSIONS -> {
                    // This branch assigns layers itself and returns, skipping the assignment and
                    // bounds step after the when. The copper layer is shown unchanged until a
                    // board layout is chosen.
                    val copper = importGerberCopperLayer(file.readText())
                    layers = listOf(copper)
                    pendingGerberBoardLayout = copper
                    originalSizeMm = boundsOfLayers(layers)
                    recompute()
                    return
                }
                file.extension.lowercase() in RASTER_EXTENSIONS -> {
                    // reimportRaster sets originalSizeMm, the scales and layers itself, so the
                    // common tail is skipped.
                    rasterImage = RasterImage.load(file)
                    reimportRaster()
                    return
                }
                else -> throw IllegalArgumentException("Unsupported file type: .${file.extension}")
            }
            originalSizeMm = boundsOfLayers(layers)
            recompute()
        } catch (e: Exception) {
            // Some exceptions have no message, so the exception's string form is used instead.
            lastError = e.message ?: e.toString()
            // The previous file's layers don't stay on under the new name.
            layers = emptyList()
            recompute()
        }
    }

    /**
     * (Re)import the stored raster image at the current print size, focus size
     * and mirror. [enabledOverride] is forwarded to the importer; when given,
     * each fresh layer keeps the settings of the previous layer at its index.
     */
    private fun reimportRaster(enabledOverride: List<Boolean>? = null) {
        val image = rasterImage ?: return
        val focus = gcodeConfig.focusPointSizeMm
        val nativeWidth = image.original.width * focus
        val nativeHeight = image.original.height * focus
        val width = if (originalSizeMm.width > 0) printWidthMm else nativeWidth
        val height = if (originalSizeMm.height > 0) printHeightMm else nativeHeight
        originalSizeMm = Bounds(0.0, 0.0, nativeWidth, nativeHeight)
        scaleXPercent = width / nativeWidth * 100.0
        scaleYPercent = height / nativeHeight * 100.0
        val previous = layers
        val imported = RasterImporter.import(image, width, height, focus, mirror, enabledOverride = enabledOverride).layers
        // Only a toggle carries per-layer settings over, matched by colour: the same image at the
        // same size gives the same partitions. A size, focus or mirror reimport keeps the
        // importer's fresh settings.
        val merged = imported.map { fresh ->
            val old = previous.firstOrNull { it.color == fresh.color }
            when {
                enabledOverride != null && old != null -> fresh.copy(settings = old.settings)
                else -> fresh
            }
        }
        // The importer's full list is kept for the next toggle's flags; empty layers are not shown.
        rasterImportLayers = merged
        layers = dropEmpty(merged)
        recompute()
    }

    /**
     * Apply a Gerber copper layer with an explicit board-layout choice (see
     * [BoardLayoutChoice]).
     */
    fun applyGerberBoardLayout(copper: FillLayer, choice: BoardLayoutChoice) {
        layers = dropEmpty(applyBoardLayout(copper, choice))
        // The board outline usually reaches past the copper, so the size is taken again.
        originalSizeMm = boundsOfLayers(layers)
        recompute()
    }

    /** UI hook for [pendingGerberBoardLayout]: apply the choice, close the flow. */
    fun resolveGerberBoardLayout(choice: BoardLayoutChoice) {
        // With no pending choice this is a no-op, so a repeated UI callback does nothing. The
        // pending layer is cleared only after the layout is applied.
        val copper = pendingGerberBoardLayout ?: return
        applyGerberBoardLayout(copper, choice)
        pendingGerberBoardLayout = null
    }

    /**
     * The layers to slice/preview/save, scaled to the current settings (a fresh
     * list when scaled/mirrored, else [layers] itself), with optional horizontal
     * mirror. Raster layers are returned unchanged — the image is reimported at
     * the right size via [onSizeOrFocusChanged].
     */
    fun scaledLayers(): List<Layer> {
        // Raster layers are already rendered at print size and mirror, so scaling again would
        // apply them twice.
        if (rasterImage != null) return layers
        // At 100% without a mirror, the same list instance is returned unchanged.
        if (scaleXPercent == 100.0 && scaleYPercent == 100.0 && !mirror) return layers
        val sx = scaleXPercent / 100.0
        val sy = scaleYPercent / 100.0
        // Mirroring reflects across the scaled width. Example: width 100 mm at 50% gives 50 mm, so
        // x = 10 scales to 5 and mirrors to 45.
        val width = originalSizeMm.width * sx
        fun transform(paths: PathsD): PathsD {
            val out = PathsD()
            for (path in paths) {
                val moved = PathD()
                for (point in path) {
                    val x = point.x * sx
                    moved.add(PointD(if (mirror) width - x else x, point.y * sy))
                }
                out.add(moved)
            }
            return out
        }
        return layers.map { layer ->
            when (layer) {
                is LineLayer -> layer.copy(paths = transform(layer.paths))
                is FillLayer -> layer.copy(area = transform(layer.area))
            }
        }
    }

    /** Recompute the status line from the current layers/scale. */
    private fun recompute() {
        // With nothing enabled, the status is set without slicing at all.
        status = if (layers.none { it.enabled }) {
            PrintStatus.NothingToPrint
        } else {
            // Time estimate: length ÷ speed × passes, summed per sliced line at
            // its own pass settings.
            var seconds = 0.0
            for (sliced in currentSlicedLines()) {
                // Example: a 300 mm path at 10 mm/s with 2 passes adds 60 s. A zero speed makes
                // the estimate infinite rather than throwing.
                seconds += pathLengthMm(sliced.path) / sliced.settings.speedMmPerSec * sliced.settings.passes
            }
            PrintStatus.Estimated(seconds)
        }
    }

    /**
     * The sliced laser paths to preview/save. Outline-only mode slices all
     * enabled layers together at [outlineSettings]; the other modes use
     * [slicedLinesByEnabledLayer].
     */
    fun currentSlicedLines(): List<SlicedLine> {
        if (outlineOnly) {
            if (layers.none { it.enabled }) return emptyList()
            // True enables the tight-join workaround only for the combined outline slice;
            // per-layer slicing passes false. A slicing failure is reported through lastError and
            // previews as nothing.
            return try {
                sliceLayersFn(scaledLayers(), gcodeConfig.focusPointSizeMm, true, outlineSettings)
            } catch (e: Exception) {
                lastError = e.message ?: e.toString()
                emptyList()
            }
        }
        return slicedLinesByEnabledLayer().flatMap { it.second }
    }

    /**
     * Enabled scaled layers paired with their sliced laser paths. Memoized per
     * layer value, so only changed layers are sliced again.
     */
    fun slicedLinesByEnabledLayer(): List<Pair<Layer, List<SlicedLine>>> {
        // The cache is only valid for one focus size; clear it when that changes.
        val focus = gcodeConfig.focusPointSizeMm
        if (focus != cachedFocusSizeMm) {
            slicedLinesCache.clear()
            cachedFocusSizeMm = focus
        }
        return scaledLayers().filter { it.enabled }.map { layer ->
            val lines = slicedLinesCache.getOrPut(layer) {
                try {
                    sliceLayerFn(layer, focus, false)
                } catch (e: Exception) {
                    lastError = e.message ?: e.toString()
                    emptyList()
                }
            }
            layer to lines
        }
    }

    /** Memoized sliced lines, keyed by the (scaled) layer they were sliced from. */
    private val slicedLinesCache =
        LinkedHashMap<Layer, List<SlicedLine>>()

    /** The focus size the entries of [slicedLinesCache] were sliced at. */
    private var cachedFocusSizeMm: Double? = null

    /**
     * The G-code text, built from [currentSlicedLines], the current config and
     * cutoff, and the bounds of the scaled layers.
     */
    fun generateGCodeText(): String =
        generateGCode(
            currentSlicedLines(),
            gcodeConfig,
            outlineOnly,
            currentCutoff(),
            boundsOfLayers(scaledLayers()),
        )

    /** Reset the G-code and outline settings to their defaults, then recompute/reimport. */
    fun resetGCodeConfig() {
        // The focus size may change here, so geometry is rebuilt, not just the status.
        gcodeConfig = GCodeConfig()
        outlineSettings = DEFAULT_OUTLINE_SETTINGS
        onSizeOrFocusChanged()
    }

    /** The free version's cutoff rectangle as a path, or null when purchased. */
    fun currentCutoff(): PathsD? {
        // A null cutoff tells the G-code generator not to clip.
        if (purchased) return null
        val b = FREE_VERSION_CUTOFF_MM
        return PathsD.of(
            PathD.of(PointD(b.left, b.top), PointD(b.right, b.top), PointD(b.right, b.bottom), PointD(b.left, b.bottom)),
        )
    }

    /** Release both purchase backends ([LicenseManager.dispose], [AppleIapPurchaseManager.dispose]). */
    fun dispose() {
        licenseManager.dispose()
        appleIapManager.dispose()
    }

    /** Test-only seam: install [newLayers] as freshly imported, then recompute. */
    internal fun loadLayersForTesting(newLayers: List<Layer>) {
        // Bounds and scales are left as they are; only the status is refreshed.
        layers = newLayers
        recompute()
    }

}

/** Area, in mm, that the free version is limited to. */
val FREE_VERSION_CUTOFF_MM = Bounds(
    left = 0.0, top = 0.0,
    right = 40.7, bottom = 30.5,
)

/** Smallest accepted focus, in mm, in the free version. */
private const val FREE_MIN_FOCUS_MM = 0.1

/** Smallest accepted focus, in mm, once the app has been purchased. */
private const val PURCHASED_MIN_FOCUS_MM = 0.004

internal val RASTER_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff")
val GERBER_EXTENSIONS = setOf(
    "gbl", "gbs", "gbo", "gbp", "gko", "gml", "gpb",   // common Gerber layer extensions
    "gbr", "gpt", "gtl", "gts", "gto", "gtp",
    "plc", "pls", "smb", "smt", "sol", "ssb", "sst", "stc", "sts", "top", "bot", "cmp"
)

/**
 * Extensions are listed without a leading dot.
 */
val SUPPORTED_OPEN_EXTENSIONS = RASTER_EXTENSIONS + GERBER_EXTENSIONS + setOf("stl", "svg")

/**
 * Compared with the absolute area in mm², so a fill's winding direction does not decide whether it
 * is kept.
 */
private const val MIN_LAYER_AREA_MM2 = 1e-6

/**
 * Drops layers with nothing to cut: line layers without any path of two or more
 * points, and fill layers whose area is negligible.
 */
internal fun dropEmpty(layers: List<Layer>): List<Layer> = layers.filter { layer ->
    when (layer) {
        is LineLayer -> layer.paths.any { it.size >= 2 }
    is FillLayer -> abs(Clipper.area(layer.area)) > MIN_LAYER_AREA_MM2
    }
}

/**
 * Takes in both line paths and fill outlines, so the bounds enclose every path of every layer.
 */
internal fun boundsOfLayers(layers: List<Layer>): Bounds {
    val all = PathsD()
    layers.forEach { layer ->
        when (layer) {
            is LineLayer -> all.addAll(layer.paths)
        is FillLayer -> all.addAll(layer.area)
        }
    }
    return boundsOf(all)
}

internal fun pathLengthMm(path: PathD): Double {
    var length = 0.0
    // Sums each consecutive segment, so a path with fewer than two points gives an empty range and
    // a length of 0. Example: (0,0), (3,4), (3,10) gives 5 + 6 = 11 mm.
    for (i in 0 until path.size - 1) {
        val a: PointD = path[i]
        val b: PointD = path[i + 1]
        length += hypot(a.x - b.x, a.y - b.y)
    }
    return length
}

/** The stored color already is an ARGB int as Compose expects it. */
fun Argb.toComposeArgb(): Int = value
