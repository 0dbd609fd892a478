package com.zenrarex.jvelaser.io.raster

import com.zenrarex.jvelaser.color.Argb
import com.zenrarex.jvelaser.color.LabColor

/**
 * The private constructor means only code inside this class creates instances.
 */
data class ColorPartition private constructor(val lab: LabColor, val color: Argb)
