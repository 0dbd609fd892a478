/*
 * Carries parse state between Gerber commands: number format, units, position, aperture, region
 * and polarity flags, step-repeat, centerlines, and insertion-ordered macro and aperture tables.
 */
package com.zenrarex.jvelaser.io.gerber

import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD

class GerberState {
    var decimals = 5
    var inches = false
    var point = PointD(0.0, 0.0)
    var aperture = PathsD()
    var interpolation = 0
    var multiQuadrant = false

    var dark = true
    var inRegion = false
    var regionPath: PathD? = null

    var repeatCountX = 1
    var repeatCountY = 1
    var repeatOffsetX = 0.0
    var repeatOffsetY = 0.0

    val centerlines = PathsD()
    var currentCenterline: PathD? = null

    val macros = LinkedHashMap<String, List<String>>()
    val apertures = LinkedHashMap<Int, PathsD>()

    fun unitFactor(): Double = if (inches) 25.4 else 1.0

    /**
     * Falls back to aperture 10, then the first one stored, and returns null if none are stored.
     */
    fun apertureOrFallback(code: Int): PathsD? =
        apertures[code] ?: apertures[10] ?: apertures.values.firstOrNull()
}

/**
 * Takes the text after the first occurrence of argument up to the next uppercase letter, so
 * "X100Y-20D01" with 'Y' gives "-20"; it returns "" if the letter is absent.
 */
fun getArgument(command: String, argument: Char): String {
    val i = command.indexOf(argument)
    if (i == -1) return ""
    val rest = command.substring(i + 1)
    val end = rest.indexOfFirst { it in 'A'..'Z' }
    return if (end == -1) rest else rest.substring(0, end)
}
