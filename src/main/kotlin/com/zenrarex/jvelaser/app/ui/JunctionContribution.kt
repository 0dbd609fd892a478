package com.zenrarex.jvelaser.app.ui

import com.zenrarex.jvelaser.color.Argb

/**
 * One edge leaving a junction: the material colour of the stroke and its
 * angle in radians.
 */
internal data class JunctionContribution(
    val color: Argb,
    val angleRad: Double,
)
