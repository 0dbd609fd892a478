package com.zenrarex.jvelaser.gcode

/**
 * A template may hold several G-code lines separated by \n, and '?' marks where a value goes.
 * Offsets and sizes are millimetres, matching G21 in the prefix.
 */
data class GCodeConfig(
    val headSpeedTemplate: String = "G1 F?",
    val moveHeadTemplate: String = "G1 X? Y?",
    val laserOnTemplate: String = "G4 P0\nM106 S?\nG4 P0",
    val laserOffTemplate: String = "G4 P0\nM106 S0\nG4 P10",  // Extended delay after laser off

    val prefix: String = "M106 S0\nG90\nG28 X0 Y0\nG21",  // G21 = metric mm units
    val suffix: String = "G1 F3000\nG1 X0 Y0\nM84",  // Unpower after coming back to origin

    // Laser offset - adjust if laser isn't aligned with head position
    val xOffsetMm: Double = 0.0,
    val yOffsetMm: Double = 0.0,

    // Print position - where to start printing on the bed
    // false = bottom-left corner of design at (0,0)
    // true = center of design at (0,0)
    val printFromCenter: Boolean = false,

    val focusPointSizeMm: Double = 0.2,  // Dot size for focus marker

    // Travel speed when moving without laser
    val idleTravelSpeedMmPerSec: Double = 100.0,
)
