package com.zenrarex.jvelaser.gcode

import clipper2.core.PointD

import com.zenrarex.jvelaser.model.PassSettings

/** One straight run to engrave: a short segment of a sliced line, with its pass's settings. */
internal data class Segment(val start: PointD, val end: PointD, val settings: PassSettings)
