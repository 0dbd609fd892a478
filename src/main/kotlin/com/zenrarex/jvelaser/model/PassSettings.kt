/*
 * Holds speed in mm per second, pass count and power percentage for a layer.
 */
package com.zenrarex.jvelaser.model

data class PassSettings(
    val speedMmPerSec: Double,
    val passes: Int,
    val powerPercent: Int,
)
