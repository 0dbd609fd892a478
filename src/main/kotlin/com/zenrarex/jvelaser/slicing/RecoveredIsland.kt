package com.zenrarex.jvelaser.slicing

import clipper2.core.PathsD

/** Mutable state for one island: its pristine area, net offset, current material and liveness. */
internal class RecoveredIsland(val pristine: PathsD) {
  var netDeltaMm: Double = 0.0
  /**
   * This starts as the same PathsD instance as pristine.
   */
  var currentMaterial: PathsD = pristine
  var alive: Boolean = true
}
