package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize

import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD

import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.app.FREE_VERSION_CUTOFF_MM
import com.zenrarex.jvelaser.color.Argb
import com.zenrarex.jvelaser.color.forDisplay
import com.zenrarex.jvelaser.geometry.Bounds
import com.zenrarex.jvelaser.geometry.boundsOf

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.roundToLong

private val PREVIEW_BACKGROUND_LIGHT = Color.White
private val PREVIEW_BACKGROUND_DARK = Color.Black
private val OUTLINE_COLOR_LIGHT = Color(0xFF202020)
private val OUTLINE_COLOR_DARK = Color(0xFFD8D8D8)
private val CUTOFF_COLOR = Color(0xFFD32F2F)
private const val CANVAS_PADDING_PX = 16f

/**
 * Coordinates are rounded to 1e-6 so that endpoints of separate paths, which differ only by
 * floating-point noise, share a key. For example, 0.9999999 and 1.0000001 both become 1000000.
 */
private fun junctionKey(p: PointD): JunctionKey =
    JunctionKey((p.x * 1_000_000).roundToLong(), (p.y * 1_000_000).roundToLong())

/**
 * Renders the sliced laser lines plus the free-version cutoff rectangle: thick rounded strokes at
 * the focus point size (or 1 px when showing lines), junction pies where differently colored lines
 * meet, and a stroked rectangle for the cutoff. Background flips between pure white (light theme)
 * and pure black (dark theme).
 *
 * The `remember` blocks key on each relevant [AppState] field individually rather than on the
 * whole [AppState] reference, so the cached lines and geometry are only rebuilt when one of those
 * fields actually changes.
 */
@Composable
fun PreviewCanvas(state: AppState, modifier: Modifier = Modifier) {
    val isDark = isSystemInDarkTheme()
    val focusMm = state.gcodeConfig.focusPointSizeMm
    // `currentSlicedLines` and the layer / outline settings it depends on. Listing them out
    // here (rather than `state`) lets Compose compare each one structurally and only invalidate
    // the heavy sliced-paths blob when one of them actually changed.
    val layers = state.layers
    val scaleXPercent = state.scaleXPercent
    val scaleYPercent = state.scaleYPercent
    val mirror = state.mirror
    val outlineOnly = state.outlineOnly
    val outlineSettings = state.outlineSettings
    // isDark is a key because outline mode picks a theme-specific colour.
    val coloredLines = remember(
        layers, scaleXPercent, scaleYPercent, mirror, focusMm, outlineOnly, outlineSettings, isDark,
    ) {
        if (state.outlineOnly) {
            // Outline-only mode collapses every layer to a single themed outline color.
            val outlineColor = if (isDark) OUTLINE_COLOR_DARK else OUTLINE_COLOR_LIGHT
            state.currentSlicedLines().map { ColoredPath(outlineColor.toArgb(), it.path) }
        } else {
            state.slicedLinesByEnabledLayer().flatMap { (layer, lines) ->
                lines.map { ColoredPath(layer.color, it.path) }
            }
        }
    }
    val showLines = state.showLines
    // The cutoff appears only in the unpurchased state, and only when the design exceeds it.
    val showCutoff = !state.purchased && state.exceedsFreeCutoff
    // The size is zero until the first onSizeChanged. Each change is a remember key below and
    // rebuilds the geometry.
    var canvasSizePx by remember { mutableStateOf(IntSize.Zero) }
    // Heavy path-building step keyed on the inputs that actually change the geometry: slices,
    // canvas size, lines/cutoff flags, and focus size for line width. When `showLines` flips,
    // geometry is rebuilt (width differs); per-draw work that's cheap (background) stays outside
    // the remember.
    val geometry = remember(coloredLines, showLines, showCutoff, focusMm, canvasSizePx) {
        buildPreviewGeometry(coloredLines, showLines, showCutoff, focusMm, canvasSizePx)
    }
    Canvas(
        modifier
            .fillMaxSize()
            .onSizeChanged { canvasSizePx = it },
    ) {
        drawRect(if (isDark) PREVIEW_BACKGROUND_DARK else PREVIEW_BACKGROUND_LIGHT)
        // Nothing but the background when there is no geometry to show.
        val g = geometry ?: return@Canvas
        for ((color, path) in g.pathsByColor) {
            drawPath(
                path,
                toComposeColor(color, isDark),
                style = Stroke(width = g.strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
        // Junction pies are drawn after paths so they paint over the strokes; only in focus-size
        // mode, and only where at least two differently colored segments meet.
        if (!showLines) {
            // The pie radius equals the round cap's radius, so it exactly covers the caps it
            // replaces.
            val radiusPx = g.strokeWidthPx / 2f
            for (junction in g.junctions) {
                // Where only one colour meets, including a lone path end, the round caps already
                // cover the point.
                if (junction.contributions.map { it.color }.distinct().size < 2) continue
                drawJunctionPie(junction.center, radiusPx, junction.contributions, isDark)
            }
        }
        // Cutoff overlay (if any), drawn as a solid stroked rectangle.
        g.cutoffRect?.let { (topLeft, rectSize) ->
            drawRect(
                color = CUTOFF_COLOR,
                topLeft = topLeft,
                size = rectSize,
                style = Stroke(width = 2f),
            )
        }
    }
}

private fun buildPreviewGeometry(
    coloredLines: List<ColoredPath>,
    showLines: Boolean,
    showCutoff: Boolean,
    focusMm: Double,
    canvasSizePx: IntSize,
): PreviewGeometry? {
    // With no lines and no cutoff there is nothing to frame, and only the background is drawn.
    if (coloredLines.isEmpty() && !showCutoff) return null
    // Compute combined bounds across the laser paths + cutoff rect so the cutoff sits inside the
    // fit-to-canvas framing rather than getting clipped at the edges.
    val boundsPaths = PathsD()
    coloredLines.forEach { boundsPaths.add(it.path) }
    // The cutoff rectangle takes part in the bounds so that it is framed together with the paths.
    if (showCutoff) boundsPaths.add(cutoffRectPath())
    val bounds = boundsOf(boundsPaths)
    if (bounds.isEmpty) return null
    // Before the first layout canvasSizePx is zero, which would give −32. The clamp keeps the
    // scale positive.
    val availableW = (canvasSizePx.width - 2 * CANVAS_PADDING_PX).coerceAtLeast(1f)
    val availableH = (canvasSizePx.height - 2 * CANVAS_PADDING_PX).coerceAtLeast(1f)
    val widthMm = bounds.width.toFloat()
    val heightMm = bounds.height.toFloat()
    // A set of points lying on one horizontal or vertical line has zero extent and would divide by
    // zero.
    if (widthMm <= 0f || heightMm <= 0f) return null
    // Uniform fit with the aspect ratio kept. On a 1000×600 px canvas with 100×50 mm bounds, the
    // available area is 968×568 and scale = min(9.68, 11.36) = 9.68 px/mm.
    val scale = min(availableW / widthMm, availableH / heightMm)
    val offsetX = CANVAS_PADDING_PX + (availableW - widthMm * scale) / 2f - bounds.left.toFloat() * scale
    // In that example offsetY = 16 + (568 − 484) / 2 = 58. Unlike x, no bounds term is subtracted
    // here because toPx measures y from bounds.bottom.
    val offsetY = CANVAS_PADDING_PX + (availableH - heightMm * scale) / 2f

    // Single pass through segments: build colour-bucketed Paths and track each shared vertex's
    // set of in-adjacent segments' outbound angles. A vertex with ≥2 distinct adjacent segments
    // is a potential junction — we'll only emit a pie if at least 2 of those segments differ in
    // colour. Only populated in focus-size mode.
    val byColor = LinkedHashMap<Argb, Path>()
    val junctions = HashMap<JunctionKey, Junction>()
    for (line in coloredLines) {
        val pts = line.path
        if (pts.isEmpty()) continue
        // One Path per colour means one drawPath call per colour. The LinkedHashMap keeps
        // first-seen order, so later colours paint over earlier ones.
        val composePath = byColor.getOrPut(line.color) { Path() }
        val first = pts[0]
        val firstPx = toPx(offsetX, offsetY, scale, bounds, first.x, first.y)
        // Each polyline starts with moveTo so that consecutive lines in the same colour are not
        // joined.
        composePath.moveTo(firstPx.x, firstPx.y)
        for (i in 1 until pts.size) {
            val p = pts[i]
            val px = toPx(offsetX, offsetY, scale, bounds, p.x, p.y)
            composePath.lineTo(px.x, px.y)
        }
        // Record junction contributions only in focus-size mode, and only at the path's endpoints
        // — internal vertices of a polyline have exactly one in/out segment so no junction there.
        // Skip 1-vertex paths where pts[0] and pts[last] are the same and we'd double-count.
        if (!showLines && pts.size >= 2) {
            // The direction points from each endpoint towards its neighbouring vertex, i.e. out of
            // the junction.
            recordJunctionContribution(junctions, offsetX, offsetY, scale, bounds, pts[0], pts[1], line.color)
            recordJunctionContribution(junctions, offsetX, offsetY, scale, bounds, pts[pts.size - 1], pts[pts.size - 2], line.color)
        }
    }
    // Line width: 1 px when showing raw lines; the focus point size otherwise. Clamped to ≥1
    // px so the stroke never collapses to zero at low zoom.
    val strokeWidthPx = if (showLines) 1f else (focusMm * scale).toFloat().coerceAtLeast(1f)
    val cutoffRectData: Pair<Offset, Size>? = if (showCutoff) {
        val rect = FREE_VERSION_CUTOFF_MM
        val topLeft = toPx(offsetX, offsetY, scale, bounds, rect.left, rect.top)
        val bottomRight = toPx(offsetX, offsetY, scale, bounds, rect.right, rect.bottom)
        topLeft to Size(bottomRight.x - topLeft.x, bottomRight.y - topLeft.y)
    } else null
    return PreviewGeometry(
        pathsByColor = byColor.entries.map { it.key to it.value },
        junctions = junctions.values.toList(),
        strokeWidthPx = strokeWidthPx,
        cutoffRect = cutoffRectData,
    )
}

private fun DrawScope.drawJunctionPie(
    center: Offset,
    radiusPx: Float,
    contributions: List<JunctionContribution>,
    isDark: Boolean,
) {
    if (contributions.size == 1) {
        drawCircle(toComposeColor(contributions[0].color, isDark), radius = radiusPx, center = center)
        return
    }
    val topLeft = Offset(center.x - radiusPx, center.y - radiusPx)
    val arcSize = Size(radiusPx * 2f, radiusPx * 2f)
    val sectors = junctionPieSectors(contributions.map { it.angleRad })
    for (i in contributions.indices) {
        val (startRad, sweepRad) = sectors[i]
        // Coincident directions get an empty sector and are skipped. For example, three equal
        // angles produce sweeps of π, 0 and π.
        if (sweepRad <= 0.0) continue
        drawArc(
            color = toComposeColor(contributions[i].color, isDark),
            startAngle = Math.toDegrees(startRad).toFloat(),
            sweepAngle = Math.toDegrees(sweepRad).toFloat(),
            useCenter = true,
            topLeft = topLeft,
            size = arcSize,
        )
    }
}

/**
 * For a set of `N` direction angles (each pointing out of the shared-vertex), returns for each
 * angle the `(startRad, sweepRad)` of the bisector-bounded sector it should paint. `Σ sweep = 2π`.
 *
 * Sector `i` extends from the bisector at the start of its own ray to the bisector at the end of
 * its ray (i.e. halfway between angle `i` and its angular predecessor, to halfway between angle
 * `i` and its angular successor). The arrangement (by sorted angle in `[0, 2π)`) means adjacent
 * sectors share endpoint bisectors.
 *
 * Edge cases:
 *   * `N == 1` → full circle (caller shouldn't call this for the degenerate case, but defined).
 *   * `N == 2` → two equal 180° semicircles facing opposite directions.
 *   * `N >= 3` → bisector-bounded angular Voronoi per direction.
 */
fun junctionPieSectors(anglesRad: List<Double>): List<Pair<Double, Double>> {
    // An empty list fails with IllegalArgumentException.
    require(anglesRad.isNotEmpty()) { "need at least one angle" }
    val n = anglesRad.size
    val tau = 2 * PI
    if (n == 1) return listOf(anglesRad[0] to tau)

    // atan2 returns angles in (−π, π], so they are mapped into [0, 2π) before sorting.
    val norm = anglesRad.map { normalizeAngle(it) }
    // Sort indices by normalized angle so we can walk bisectors in angular order.
    val sortedIdx = norm.indices.sortedBy { norm[it] }
    // bisectors[k] sits between sorted[k] and sorted[(k+1) % n]. The bisector between the wrap
    // (last → first) crosses the 0/2π boundary; we unwrap it by adding 2π to the first element so
    // the midpoint lands in the last sector's range.
    val bisectors = DoubleArray(n)
    for (k in 0 until n) {
        val a = norm[sortedIdx[k]]
        val b = norm[sortedIdx[(k + 1) % n]]
        // Unwrapping matters for directions 10° and 350°: the bisectors come out as 180° and (350
        // + 370) / 2 = 360°, which is 0°. Without adding 2π, both bisectors would be 180° and one
        // sector would take the whole circle.
        val b2 = if (k == n - 1) b + tau else b
        bisectors[k] = (a + b2) / 2.0
    }
    // Results are stored by original index, so sectors[i] lines up with contributions[i] for the
    // caller.
    val out = arrayOfNulls<Pair<Double, Double>>(n)
    for (k in 0 until n) {
        // Sector k runs from the bisector before its ray to the bisector after it.
        val startSorted = bisectors[(k - 1 + n) % n]
        val sweepSorted = bisectors[k] - startSorted
        val normalizedStart = normalizeAngle(startSorted)
        // For k = 0 the start is the wrap bisector, so the raw sweep is negative. In the 10°/350°
        // case it is 180° − 360° = −180°, which wraps to 180°.
        out[sortedIdx[k]] = normalizedStart to ((sweepSorted % tau) + tau) % tau
    }
    return out.map { it!! }
}

private fun normalizeAngle(radians: Double): Double {
    val tau = 2 * PI
    // Kotlin's % keeps the sign of the dividend, so a negative remainder needs τ added.
    val r = radians % tau
    return if (r < 0) r + tau else r
}

private fun cutoffRectPath(): PathD {
    val r = FREE_VERSION_CUTOFF_MM
    return PathD.of(
        PointD(r.left, r.top),
        PointD(r.right, r.top),
        PointD(r.right, r.bottom),
        PointD(r.left, r.bottom),
    )
}

/** Convert an [Argb] to a Compose [Color], applying the dark-theme adjustment of [forDisplay].
 * Components are 0..1 floats, matching `Color(red Float, green Float, blue Float)`. */
private fun toComposeColor(argb: Argb, darkBackground: Boolean): Color {
    val target = argb.forDisplay(darkBackground)
    // No alpha is passed, so Compose's default of fully opaque applies.
    return Color(target.r / 255f, target.g / 255f, target.b / 255f)
}

/** Inverse of [toComposeColor] minus the dark-theme adjustment — packs a Compose [Color] back into
 * the [Argb] form `ColoredPath` expects. Used by the outline-only mode to wrap the themed outline
 * color as a [ColoredPath]. Each component is exposed as `0.0f..1.0f`; we scale to 0..255 here for
 * [Argb.of]. */
private fun Color.toArgb(): Argb = Argb.of((red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt())

private fun toPx(
    originX: Float,
    originY: Float,
    scale: Float,
    bounds: Bounds,
    x: Double,
    y: Double,
): Offset {
    // Y-flip is applied HERE: screen y = originY + (bounds.bottom - y) * scale, so `bounds.bottom`
    // lands at originY and y values below it move down the canvas.
    val sx = originX + x.toFloat() * scale
    val sy = originY + (bounds.bottom - y).toFloat() * scale
    return Offset(sx, sy)
}

/**
 * Record one endpoint's contribution at the junction [at], with the other end at [towards]. The
 * direction is measured in screen-space (post Y-flip) via [toPx] — that's the frame where the
 * pie's sectors get drawn by [drawJunctionPie], so the two MUST agree.
 */
private fun recordJunctionContribution(
    junctions: HashMap<JunctionKey, Junction>,
    offsetX: Float,
    offsetY: Float,
    scale: Float,
    bounds: Bounds,
    at: PointD,
    towards: PointD,
    color: Argb,
) {
    val atPx = toPx(offsetX, offsetY, scale, bounds, at.x, at.y)
    val towardsPx = toPx(offsetX, offsetY, scale, bounds, towards.x, towards.y)
    // The angle is taken in screen space, where y points down. It therefore grows clockwise, like
    // drawArc's angles, which start at 3 o'clock.
    val angle = atan2((towardsPx.y - atPx.y).toDouble(), (towardsPx.x - atPx.x).toDouble())
    val key = junctionKey(at)
    // The pie is centred on the first endpoint that hits this key. Later endpoints that round to
    // the same key reuse that centre.
    junctions.getOrPut(key) { Junction(center = atPx) }
        .contributions += JunctionContribution(color, angle)
}
