/*
 * Builds hatch lines that fill an area along one of four directions. The area is rotated by the
 * negative line angle so the hatching becomes horizontal. Horizontal segments spaced focusMm apart
 * are laid across its padded bounds and clipped to the area. The clipped pieces are then rotated
 * back, and pieces shorter than minLengthMm are dropped.
 */
package com.zenrarex.jvelaser.slicing

import clipper2.core.ClipType
import clipper2.core.FillRule
import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD
import clipper2.engine.ClipperD

import com.zenrarex.jvelaser.geometry.boundsOf
import com.zenrarex.jvelaser.geometry.rotatePaths
import com.zenrarex.jvelaser.geometry.removeShortLines
import com.zenrarex.jvelaser.model.FillDirection

import kotlin.math.floor

fun FillDirection.lineAngleDegrees(): Double = when (this) {
  FillDirection.HORIZONTAL -> 0.0
  FillDirection.VERTICAL -> 90.0
  FillDirection.DIAGONAL_FORWARD -> 45.0
  FillDirection.DIAGONAL_BACKWARD -> -45.0
}

fun parallelFillLines(
    area: PathsD,
    focusMm: Double,
    direction: FillDirection,
    minLengthMm: Double,
): PathsD {
  if (area.isEmpty() || focusMm <= 0.0) return PathsD()

  val lineAngleDeg = direction.lineAngleDegrees()
  val rotated = rotatePaths(area, -lineAngleDeg)
  val bounds = boundsOf(rotated)
  if (bounds.isEmpty) return PathsD()

  // The lines run one focus width past the bounds on each side, so the clipping sets where each
  // line ends, not the box edges.
  val pad = focusMm
  val lines = PathsD()
  // Rows start on a multiple of focusMm, for example top 1.3 with focus 0.5 starts at 1.0, so the
  // rows stay on one fixed grid.
  val startY = floor(bounds.top / focusMm) * focusMm
  val endY = bounds.bottom + focusMm
  var y = startY
  while (y <= endY) {
    lines.add(PathD.of(
        PointD(bounds.left - pad, y),
        PointD(bounds.right + pad, y),
    ))
    y += focusMm
  }

  val clipper = ClipperD()
  clipper.addOpenSubjects(lines)
  clipper.addClips(rotated)
  val solutionClosed = PathsD()
  val solutionOpen = PathsD()
  // The lines are open subjects, so their clipped pieces land only in solutionOpen. EvenOdd leaves
  // holes and overlaps unfilled.
  clipper.execute(ClipType.Intersection, FillRule.EvenOdd, solutionClosed, solutionOpen)

  val unrotated = rotatePaths(solutionOpen, lineAngleDeg)
  return removeShortLines(unrotated, minLengthMm)
}
