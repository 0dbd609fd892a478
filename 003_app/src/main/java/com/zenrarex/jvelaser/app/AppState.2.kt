package com.zenrarex.jvelaser.app

import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD
import com.zenrarex.jvelaser.geometry.Bounds
import com.zenrarex.jvelaser.geometry.boundsOf
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.Layer
import com.zenrarex.jvelaser.model.LineLayer
import unnamed.Clipper
import kotlin.math.abs
import kotlin.math.hypot

/** Area, in mm, that the free version is limited to. */
val FREE_VERSION_CUTOFF_MM = Bounds(
    minX = 0.0, minY = 0.0,
    maxX = 40.7, maxY = 30.5,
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
internal fun List<Layer>.dropEmpty(): List<Layer> = filter { layer ->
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
fun ArgbColor.toComposeArgb(): Int = argb
