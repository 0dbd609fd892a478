package com.zenrarex.jvelaser.io.raster

import com.zenrarex.jvelaser.color.Argb
import com.zenrarex.jvelaser.color.LabColor

/**
 * The internal constructor means only this module (partitionColors) creates instances.
 */
data class ColorPartition internal constructor(val lab: LabColor, val color: Argb)
