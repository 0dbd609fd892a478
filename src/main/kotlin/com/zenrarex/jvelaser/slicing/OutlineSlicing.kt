package com.zenrarex.jvelaser.slicing

import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD
import clipper2.engine.PointInPolygonResult
import clipper2.offset.EndType
import clipper2.offset.JoinType

import com.zenrarex.jvelaser.geometry.areasToPerimeters
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.Layer
import com.zenrarex.jvelaser.model.LineLayer
import com.zenrarex.jvelaser.model.PassSettings

import clipper2.Clipper

/**
 * Outline-only slicing strategy.
 *
 * Each enabled layer is burnt into a 2D footprint, all footprints are
 * gathered into a single [PathsD], and the *outer silhouette* of that
 * result is traced with one [PassSettings]. Holes are skipped — only
 * top-level loops (areas not contained within any other area in the
 * result) are kept.
 */

internal val DEFAULT_OUTLINE_SETTINGS =
  PassSettings(powerPercent = 100, speedMmPerSec = 2.0, passes = 1)

/**
 * Path-only silhouette helper. Grows [area] by twice [focusMm] to bridge
 * gaps, shrinks it back, keeps only top-level loops, and returns the
 * outer-edge perimeters.
 */
fun extractOutline(
  area: PathsD,
  focusMm: Double,
): PathsD {
  // An empty area or a non-positive focus yields no outline, so the inflate never runs with a zero
  // or negative buffer.
  if (area.isEmpty() || focusMm <= 0.0) return PathsD()

  // Bridge small gaps by growing and then shrinking the area, then drop
  // tiny residual artefacts before walking the contours.
  val buffer = focusMm * 2
  val unioned = Clipper.inflatePaths(area, buffer, JoinType.Round, EndType.Polygon)
  // Shrinking by the same buffer roughly restores the outer extent, but gaps up to twice the
  // buffer stay closed. With a 0.5 mm focus, the buffer is 1.0 mm and gaps under 2.0 mm are
  // bridged.
  val join = Clipper.inflatePaths(unioned, -buffer, JoinType.Round, EndType.Polygon)
  // The area sign depends on orientation, hence abs. With a 1.0 mm buffer, loops of 1.0 mm² or
  // less are discarded.
  val minAreaMm2 = buffer * buffer
  val clean = PathsD().apply {
    join.forEach { if (kotlin.math.abs(Clipper.area(it)) > minAreaMm2) add(it) }
  }

  // Holes lie inside their outer loop, so this step drops them.
  val silhouettes = outermostPaths(clean)
  return areasToPerimeters(silhouettes)
}

/**
 * Keeps only the paths whose probe point lies inside no other path of
 * [paths]. Empty paths are dropped.
 */
private fun outermostPaths(paths: PathsD): PathsD {
  val out = PathsD()
  paths.forEachIndexed { i, outer ->
    val q = probePoint(outer) ?: return@forEachIndexed
    var hits = 0
    paths.forEachIndexed { j, inner ->
      if (j == i) return@forEachIndexed
      // Only strict containment counts; a probe lying on another path's edge does not make it
      // inner.
      if (Clipper.pointInPolygon(q, inner) == PointInPolygonResult.IsInside) hits++
    }
    if (hits == 0) out.add(outer)
  }
  return out
}

private fun probePoint(path: PathD): PointD? {
  // An empty path has no probe point, so the caller skips it.
  if (path.isEmpty()) return null
  // The first vertex of a ring lies on its boundary.
  return path.first()
}

/**
 * Convert one vector/fill layer into its raw outline paths,
 * keeping every loop.
 */
internal fun Layer.burnFootprint(focusMm: Double): PathsD = when (this) {
  is FillLayer -> area
  is LineLayer -> Clipper.inflatePaths(paths, focusMm / 2, JoinType.Round, EndType.Round)
}

/** Trace ONE layer's silhouette with the given [focusMm]. */
fun sliceLayerOutline(layer: Layer, focusMm: Double): List<SlicedLine> =
  extractOutline(layer.burnFootprint(focusMm), focusMm).map { SlicedLine(it, layer.settings) }

/**
 * Slice the entire stack into a single list of [SlicedLine]s.
 *
 * - [outlineOnly] = false → per-layer slicing
 *   ([sliceLayer] per enabled layer, concatenated).
 * - [outlineOnly] = true → silhouette of all enabled layers.
 *   Holes are ignored; the output is a single perimeter (or several if
 *   the layers don't touch). [focusSizeMm] is the focus footprint used
 *   for the strategy's input.
 *
 * [outlineSettings] is consulted only by the outline-only path; the
 * per-layer path uses each layer's own settings.
 */
fun sliceLayers(
  layers: List<Layer>,
  focusSizeMm: Double,
  outlineOnly: Boolean,
  outlineSettings: PassSettings = DEFAULT_OUTLINE_SETTINGS,
): List<SlicedLine> {
  // This branch ignores outlineSettings; each layer keeps its own settings.
  if (!outlineOnly) {
    return layers
      .filter { it.enabled }
      .flatMap { sliceLayer(it, focusSizeMm, false) }
  }

  val footprint: PathsD = PathsD().apply {
    for (layer in layers) if (layer.enabled) addAll(layer.burnFootprint(focusSizeMm))
  }

  // With no enabled layers the footprint is empty and the result is empty.
  return extractOutline(footprint, focusMm = focusSizeMm).map { p ->
    SlicedLine(path = p, settings = outlineSettings)
  }
}
