package com.zenrarex.jvelaser.io.svg

import clipper2.core.PathsD

import com.zenrarex.jvelaser.color.Argb

/**
 * A single SVG primitive resolved to paths + a stroke/fill color, in document order. SVGs
 * are treated like a stack of opaque cartoon layers: elements can overlap, and each
 * [occlusionFootprint] is subtracted from everything drawn earlier, so no path is emitted
 * under something that covers it.
 */
sealed interface SvgPaintedElement {
    /** Region this element covers opaquely, used to occlude everything drawn under it. */
    val occlusionFootprint: PathsD

    /**
     * A closed-region primitive with a fill. Its [paths] are also its occlusion footprint.
     */
    data class FillElement(
        val color: Argb,
        val paths: PathsD,
    ) : SvgPaintedElement {
        /**
         * A fill hides exactly the region it paints.
         */
        override val occlusionFootprint: PathsD get() = paths
    }

    /**
     * An open-centerline (stroked) primitive. [strokeFootprint] is the filled region covered
     * by the visible stroke; it is used as the occlusion footprint for elements beneath.
     */
    data class LineElement(
        val color: Argb,
        val paths: PathsD,
        val strokeFootprint: PathsD,
    ) : SvgPaintedElement {
        /**
         * Open centerlines have no area, so the stroke's filled region does the occluding instead.
         */
        override val occlusionFootprint: PathsD get() = strokeFootprint
    }
}
