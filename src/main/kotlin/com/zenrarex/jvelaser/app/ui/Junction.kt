package com.zenrarex.jvelaser.app.ui

import androidx.compose.ui.geometry.Offset

/**
 * Mutable junction entry used while building the preview geometry.
 *
 * [contributions] collects the colored edges meeting at [center].
 */
internal class Junction(
    val center: Offset,
) {
    /**
     * Starts empty and grows as edges are added; a list keeps duplicate entries.
     */
    val contributions: MutableList<JunctionContribution> = ArrayList()
}
