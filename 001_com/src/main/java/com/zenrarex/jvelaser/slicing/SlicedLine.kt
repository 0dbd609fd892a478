package com.zenrarex.jvelaser.slicing

import clipper2.core.PathD

import com.zenrarex.jvelaser.model.PassSettings

/**
 * One stroke of cleaned 2D geometry together with the pass settings
 * it is burnt with.
 */
data class SlicedLine(
  val path: PathD,
  val settings: PassSettings,
)
