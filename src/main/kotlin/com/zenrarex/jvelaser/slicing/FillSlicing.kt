package com.zenrarex.jvelaser.slicing

import clipper2.core.ClipType
import clipper2.core.FillRule
import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD
import clipper2.engine.ClipperD
import clipper2.engine.PolyPath64
import clipper2.engine.PolyTree64
import clipper2.offset.EndType
import clipper2.offset.JoinType

import com.zenrarex.jvelaser.geometry.boundsOf
import com.zenrarex.jvelaser.geometry.removeLinesAreas
import com.zenrarex.jvelaser.geometry.resizeArea
import com.zenrarex.jvelaser.geometry.areasToPerimeters
import com.zenrarex.jvelaser.geometry.removeShortLines
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.PassSettings

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

import clipper2.Clipper

/**
 * Decimal places kept when scaling to integer coordinates.
 */
private const val SHELL_TREE_PRECISION = 4

fun sliceFillLayer(layer: FillLayer, focusMm: Double): List<SlicedLine> {
    val output = mutableListOf<SlicedLine>()
    var area = layer.area

    if (layer.shellsEnabled) {
        drawShells(
            area,
            layer.shellCount,
            layer.shellSettings,
            layer.innerShellCount,
            layer.innerShellSettings,
            focusMm,
            output
        )
        // The fill area is whatever part of the original area the burned shells did not cover.
        area = trueRemainingArea(layer.area, dropUnburnedLines(output), focusMm)
    }

    // With zero fill passes, the fill and gap stages are skipped; the shells are still drawn.
    if (layer.settings.passes != 0) {
        if (area.isNotEmpty()) {
            val fillArea = resizeArea(area, focusMm * 0.1)
            val fillLines = parallelFillLines(fillArea, focusMm, layer.fillDirection, focusMm * 2.0)
            fillLines.forEach { path ->
                output += SlicedLine(path, layer.settings)
            }

            // Trace shells around the parts of the fill area that the parallel lines did not reach.
            val leftover = removeLinesAreas(fillArea, fillLines, focusMm)
            // Unreached pockets get unlimited shell counts. The rounds still end on exhausted
            // material or at the diagonal bound from maxShellIterations.
            val unreached = resizeArea(leftover, -focusMm * 0.3)
            drawShells(
                unreached,
                Int.MAX_VALUE,
                layer.shellSettings,
                Int.MAX_VALUE,
                layer.innerShellSettings,
                focusMm,
                output
            )
        }

        // Collects everything burned so far, shells included, so gap fill sees every burned line.
        val drawnFillPaths = PathsD()
        dropUnburnedLines(output).forEach { line ->
            drawnFillPaths.add(line.path)
        }
        // Gaps are measured against the full layer area. This runs even when the shells left no
        // fill area.
        output += fillNarrowGaps(layer.area, drawnFillPaths, focusMm, layer.settings)
    }

    // Drop lines whose settings burn nothing (zero passes).
    return dropUnburnedLines(output)
}

// The part of originalArea not covered by the drawn lines, each widened by 1.3 times the focus.
private fun trueRemainingArea(originalArea: PathsD, drawnSoFar: List<SlicedLine>, focusMm: Double): PathsD {
    // Nothing drawn means the whole area remains.
    if (drawnSoFar.isEmpty()) return originalArea
    val drawnPaths = PathsD()
    drawnSoFar.forEach { drawnPaths.add(it.path) }
    // Coverage here assumes 1.3 focus per side, wider than the one focus used for gap detection.
    val covered = Clipper.inflatePaths(drawnPaths, focusMm * 1.3, JoinType.Round, EndType.Round)
    return Clipper.difference(originalArea, covered, FillRule.EvenOdd)
}

// Keeps only the lines that are burned at least once.
private fun dropUnburnedLines(lines: List<SlicedLine>): List<SlicedLine> =
    lines.filterNot { it.settings.passes == 0 }

// Fills the parts of originalArea that the already drawn paths, widened by the focus, do not
// cover. The gaps are shrunk a little first; the remaining ones get gap fill lines.
fun fillNarrowGaps(
    originalArea: PathsD,
    alreadyDrawnPaths: PathsD,
    focusMm: Double,
    settings: PassSettings
): List<SlicedLine> {
    // Nothing drawn: every part of the area counts as a gap.
    val burned = if (alreadyDrawnPaths.isEmpty()) {
        PathsD()
    } else {
        Clipper.inflatePaths(alreadyDrawnPaths, focusMm, JoinType.Round, EndType.Round)
    }
    val rawGaps = Clipper.difference(originalArea, burned, FillRule.EvenOdd)
    if (rawGaps.isEmpty()) return emptyList()
    val gaps = resizeArea(rawGaps, -focusMm * 0.3)
    if (gaps.isEmpty()) return emptyList()
    val lines = gapFillLines(
        gaps,
        focusMm * 0.5,
        focusMm,
        focusMm * 0.15
    )
    return lines.map { SlicedLine(it, settings) }
}

// True when some outer contour of the area has a hole, i.e. a child node in the union's polygon tree.
fun fillAreaHasHoles(area: PathsD): Boolean {
    if (area.isEmpty()) return false
    // Coordinates are scaled by 10^4 and rounded to integers, so 1.23456 becomes 12346.
    val scale = 10.0.pow(SHELL_TREE_PRECISION.toDouble())
    val tree = PolyTree64()
    Clipper.booleanOp(
        ClipType.Union,
        Clipper.scalePaths64(area, scale),
        null,
        tree,
        FillRule.EvenOdd
    )
    // Top-level nodes of the tree are outer contours, and their children are holes.
    for (outerNode in tree) {
        if (outerNode !is PolyPath64) continue
        for (holeNode in outerNode) {
            if (holeNode is PolyPath64) return true
        }
    }
    return false
}

// Traces shells for every outer contour of the area, together with its holes and the islands
// nested in them, into `into`. Returns the material the shells left unburned inside; an empty
// area or no shells to draw returns the area unchanged.
private fun drawShells(
    area: PathsD,
    shellCount: Int,
    shellSettings: PassSettings,
    innerShellCount: Int,
    innerShellSettings: PassSettings,
    focusMm: Double,
    into: MutableList<SlicedLine>
): PathsD {
    // Nothing to trace; the area is returned as the remainder.
    if (area.isEmpty() || (shellCount <= 0 && innerShellCount <= 0)) return area
    // Scale to integer coordinates to build the polygon tree.
    val scale = 10.0.pow(SHELL_TREE_PRECISION.toDouble())
    val tree = PolyTree64()
    Clipper.booleanOp(
        ClipType.Union,
        Clipper.scalePaths64(area, scale),
        null,
        tree,
        FillRule.EvenOdd
    )
    val remaining = PathsD()
    for (outerNode in tree) {
        if (outerNode !is PolyPath64) continue
        drawShellsForNode(
            outerNode,
            shellCount,
            shellSettings,
            innerShellCount,
            innerShellSettings,
            focusMm,
            into,
            1.0 / scale,
            remaining
        )
    }
    return remaining
}

private fun drawShellsForNode(
    outerNode: PolyPath64,
    shellCount: Int,
    shellSettings: PassSettings,
    innerShellCount: Int,
    innerShellSettings: PassSettings,
    focusMm: Double,
    into: MutableList<SlicedLine>,
    invScale: Double,
    remaining: PathsD
) {
    val polygon = outerNode.polygon ?: return
    val outerPolygon = Clipper.scalePathD(polygon, invScale) ?: return

    val holePristinesFlat = PathsD()
    val nestedIslandFootprints = PathsD()
    for (holeNode in outerNode) {
        if (holeNode !is PolyPath64) continue
        val hp = holeNode.polygon
        if (hp != null) holePristinesFlat.add(Clipper.scalePathD(hp, invScale))
        for (nestedNode in holeNode) {
            if (nestedNode !is PolyPath64) continue
            val np = nestedNode.polygon
            if (np != null) nestedIslandFootprints.add(Clipper.scalePathD(np, invScale))
            // Islands sitting inside holes are handled recursively with the same output lists.
            // Their footprints are also removed from the grown holes so hole walls do not grow
            // into them.
            drawShellsForNode(
                nestedNode,
                shellCount,
                shellSettings,
                innerShellCount,
                innerShellSettings,
                focusMm,
                into,
                invScale,
                remaining
            )
        }
    }

    // Holes are unioned only when there are several of them.
    val outerPolygonPristine = PathsD.of(outerPolygon)
    val holesPristine = when {
        holePristinesFlat.isEmpty() -> holePristinesFlat
        holePristinesFlat.size == 1 -> holePristinesFlat
        else -> Clipper.union(holePristinesFlat, FillRule.EvenOdd)
    }
    // Closing distance for merging grown holes: 0.01 mm with a 0.2 mm focus.
    val closingMm = focusMm * 0.05

    // Footprints of the islands cut off by the growing holes, subtracted from the remainder at the end.
    val discoveredIslandFootprints = PathsD()
    // Islands cut off by the growing holes; each one gets its own shrinking shells.
    val activeIslands = mutableListOf<RecoveredIsland>()

    // The inner limit is also bounded by the outer outline's diagonal, not the holes'. The loop
    // runs for the larger of the two limits, and each wall stops at its own.
    val outerMaxIterations = min(shellCount, maxShellIterations(outerPolygonPristine, focusMm))
    val innerMaxIterations =
        if (holesPristine.isEmpty()) 0 else min(innerShellCount, maxShellIterations(outerPolygonPristine, focusMm))
    val maxIterations = max(outerMaxIterations, innerMaxIterations)
    // Outer material within ten focus widths of the holes' bounds decides when the hole wall ends.
    val reachMm = focusMm * 10.0
    // Outer wall: shrinks inwards from the pristine outline.
    var outerNetDeltaMm = 0.0
    var outerCurrentMaterial = outerPolygonPristine
    var outerAlive = outerMaxIterations > 0
    // Hole walls: grow outwards from the pristine holes.
    var holesNetDeltaMm = 0.0
    var holesCurrentMaterial = holesPristine
    var holesAlive = innerMaxIterations > 0

    for (iteration in 0 until maxIterations) {
        // Stops early once the outer wall, the hole wall and every island wall have ended.
        if (!outerAlive && !holesAlive && activeIslands.none { it.alive }) break

        if (outerAlive && iteration >= outerMaxIterations) {
            outerAlive = false
        } else if (outerAlive) {
            // The outer wall is clipped to the outline minus both the pristine and the currently
            // grown holes, so it never traces over hole material.
            val trueOriginalMaterial = if (holesPristine.isEmpty()) {
                null
            } else {
                val safeHoles = if (holesCurrentMaterial.isEmpty()) holesPristine else
                    Clipper.union(holesCurrentMaterial, holesPristine, FillRule.NonZero)
                Clipper.difference(outerPolygonPristine, safeHoles, FillRule.EvenOdd)
            }
            // Probe a step further inwards first: the wall ends when no material is left there.
            outerNetDeltaMm -= focusMm * 0.9
            var outerCandidate = resizeArea(outerPolygonPristine, outerNetDeltaMm)
            val probeHasMaterial = outerCandidate.isNotEmpty() &&
                (trueOriginalMaterial == null ||
                    Clipper.intersect(outerCandidate, trueOriginalMaterial, FillRule.EvenOdd).isNotEmpty())
            if (!probeHasMaterial) {
                outerAlive = false
                outerCurrentMaterial = PathsD()
            } else {
                // The trace runs half a focus inside the previous material edge.
                outerNetDeltaMm += focusMm * 0.4
                outerCandidate = trueOuterMaterial(outerPolygonPristine, outerNetDeltaMm, trueOriginalMaterial, focusMm)
                // The step can leave the clipped material empty; the wall then ends without
                // tracing.
                if (outerCandidate.isEmpty()) {
                    outerAlive = false
                    outerCurrentMaterial = outerCandidate
                } else {
                    traceLineFor(outerPolygonPristine, outerNetDeltaMm, trueOriginalMaterial, focusMm).forEach { path ->
                        into += SlicedLine(path, shellSettings)
                    }
                    // The trace burns half a focus on each side, so the next material edge is half
                    // a focus past the trace.
                    outerNetDeltaMm -= focusMm / 2.0
                    outerCurrentMaterial = trueOuterMaterial(outerPolygonPristine, outerNetDeltaMm, trueOriginalMaterial, focusMm)
                    if (outerCurrentMaterial.isEmpty()) outerAlive = false
                }
            }
        }

        if (holesAlive && iteration >= innerMaxIterations) {
            holesAlive = false
        } else if (holesAlive) {
            // The outer wall has already stepped this round, so the hole step measures itself
            // against the outer material as updated just above. Swapping the two blocks changes
            // when each wall stops.
            val nearbyOuter = nearbyOuterFor(holesPristine, outerCurrentMaterial, reachMm)
            // Probe a step further outwards first, then trace half a focus outside the previous hole edge.
            holesNetDeltaMm += focusMm * 0.9
            var holesCandidate = growHoles(holePristinesFlat, closingMm, nestedIslandFootprints, holesNetDeltaMm)
            if (holeExhausted(nearbyOuter, holesCandidate, focusMm)) {
                holesAlive = false
            } else {
                holesNetDeltaMm -= focusMm * 0.4
                holesCandidate = growHoles(holePristinesFlat, closingMm, nestedIslandFootprints, holesNetDeltaMm)
                if (holeExhausted(nearbyOuter, holesCandidate, focusMm)) {
                    holesAlive = false
                } else {
                    val trace = trueHoleTrace(outerCurrentMaterial, holesCandidate, focusMm)
                    // Islands are collected before the trace is checked, so an island cut off in
                    // the hole's last round still gets its own walls.
                    val newIslands = newlyIsolatedIslands(outerCurrentMaterial, holesCandidate, focusMm, discoveredIslandFootprints)
                    if (newIslands.isNotEmpty()) {
                        discoveredIslandFootprints.addAll(newIslands)
                        newIslands.forEach { activeIslands += RecoveredIsland(PathsD.of(it)) }
                    }

                    if (trace.isEmpty()) {
                        holesAlive = false
                    } else {
                        trace.forEach { path ->
                            into += SlicedLine(path, innerShellSettings)
                        }
                        holesNetDeltaMm += focusMm / 2.0
                        holesCurrentMaterial = growHoles(holePristinesFlat, closingMm, nestedIslandFootprints, holesNetDeltaMm)
                        if (holeExhausted(nearbyOuter, holesCurrentMaterial, focusMm)) holesAlive = false
                    }
                }
            }
        }

        // Island walls shrink inwards like the outer wall, kept clear of the hole material.
        if (activeIslands.isNotEmpty()) {
            // Computed after this round's hole step, so islands are clipped against the freshest
            // hole material.
            val safeHoles = if (holesCurrentMaterial.isEmpty()) holesPristine else
                Clipper.union(holesCurrentMaterial, holesPristine, FillRule.NonZero)
            activeIslands.forEach { island ->
                if (!island.alive) return@forEach
                // Island walls use the inner shell settings, so they stop at the inner shell
                // limit.
                if (iteration >= innerMaxIterations) {
                    island.alive = false
                    return@forEach
                }
                val trueOriginalMaterial = if (safeHoles.isEmpty()) null else
                    Clipper.difference(island.pristine, safeHoles, FillRule.EvenOdd)
                island.netDeltaMm -= focusMm * 0.9
                var islandCandidate = resizeArea(island.pristine, island.netDeltaMm)
                val probeHasMaterial = islandCandidate.isNotEmpty() &&
                    (trueOriginalMaterial == null ||
                        Clipper.intersect(islandCandidate, trueOriginalMaterial, FillRule.EvenOdd).isNotEmpty())
                if (!probeHasMaterial) {
                    island.alive = false
                    island.currentMaterial = PathsD()
                    return@forEach
                }
                island.netDeltaMm += focusMm * 0.4
                islandCandidate = trueOuterMaterial(island.pristine, island.netDeltaMm, trueOriginalMaterial, focusMm)
                if (islandCandidate.isEmpty()) {
                    island.alive = false
                    island.currentMaterial = islandCandidate
                    return@forEach
                }
                traceLineFor(island.pristine, island.netDeltaMm, trueOriginalMaterial, focusMm).forEach { path ->
                    into += SlicedLine(path, innerShellSettings)
                }
                island.netDeltaMm -= focusMm / 2.0
                island.currentMaterial = trueOuterMaterial(island.pristine, island.netDeltaMm, trueOriginalMaterial, focusMm)
                if (island.currentMaterial.isEmpty()) island.alive = false
            }
        }
    }

    // The material left between the walls goes on to the fill stage.
    if (outerCurrentMaterial.isNotEmpty()) {
        // The remainder is the outer material minus the grown holes and the island footprints,
        // with each island's own unburned material added back. When the outer material is empty,
        // nothing is added, island material included.
        var trueRemaining = if (holesCurrentMaterial.isEmpty()) outerCurrentMaterial else
            Clipper.difference(outerCurrentMaterial, holesCurrentMaterial, FillRule.EvenOdd)
        if (trueRemaining.isNotEmpty() && discoveredIslandFootprints.isNotEmpty()) {
            trueRemaining = Clipper.difference(trueRemaining, discoveredIslandFootprints, FillRule.EvenOdd)
        }
        activeIslands.forEach { island ->
            if (island.currentMaterial.isNotEmpty()) {
                trueRemaining = if (trueRemaining.isEmpty()) {
                    island.currentMaterial
                } else {
                    Clipper.union(trueRemaining, island.currentMaterial, FillRule.NonZero)
                }
            }
        }
        remaining.addAll(trueRemaining)
    }
}

// The pristine area resized by netDeltaMm; when trueOriginalMaterial is given, it is intersected
// with it and pieces too thin for the beam are dropped.
private fun trueOuterMaterial(
    pristine: PathsD,
    netDeltaMm: Double,
    trueOriginalMaterial: PathsD?,
    focusMm: Double
): PathsD {
    val exterior = resizeArea(pristine, netDeltaMm)
    if (exterior.isEmpty() || trueOriginalMaterial == null) return exterior
    return cleanOuterPaths(ClipType.Intersection, exterior, trueOriginalMaterial, focusMm)
}

// Perimeter lines of the resized pristine area, clipped to trueOriginalMaterial when given.
private fun traceLineFor(
    pristine: PathsD,
    netDeltaMm: Double,
    trueOriginalMaterial: PathsD?,
    focusMm: Double
): PathsD {
    val exterior = resizeArea(pristine, netDeltaMm)
    if (exterior.isEmpty()) return PathsD()
    val raw = areasToPerimeters(exterior)
    if (trueOriginalMaterial == null) return raw
    val margin = nearTangentMarginMm(focusMm)
    val clipped = intersectOpenPaths(raw, trueOriginalMaterial, margin)
    return removeShortLines(clipped, focusMm * 0.5)
}

// Clips open lines to the clip area shrunk inwards by marginMm. Closed results are appended to
// the open ones.
private fun intersectOpenPaths(openLines: PathsD, clip: PathsD, marginMm: Double): PathsD {
    if (openLines.isEmpty() || clip.isEmpty()) return PathsD()
    // The clip shrinks by the margin so traces stop short of edges they would only graze.
    val shrunkClip = Clipper.inflatePaths(clip, -marginMm, JoinType.Round, EndType.Polygon, 2.0, SHELL_TREE_PRECISION)
    if (shrunkClip.isEmpty()) return PathsD()
    val clipper = ClipperD(SHELL_TREE_PRECISION)
    clipper.addOpenSubjects(openLines)
    clipper.addClips(shrunkClip)
    val closedResult = PathsD()
    val openResult = PathsD()
    clipper.execute(ClipType.Intersection, FillRule.EvenOdd, closedResult, openResult)
    // Closed output can come only from closed subjects; it is kept rather than dropped.
    if (closedResult.isNotEmpty()) {
        openResult.addAll(closedResult)
    }
    return openResult
}

// Inward clip margin for traces: a tenth of the focus, at least 0.02 mm.
private fun nearTangentMarginMm(focusMm: Double): Double = max(focusMm * 0.1, 0.02)

// True when no piece of the nearby outer material wide enough for the beam is left outside the
// hole candidate.
private fun holeExhausted(nearbyOuter: PathsD, holeCandidate: PathsD, focusMm: Double): Boolean =
    cleanOuterPaths(ClipType.Difference, nearbyOuter, holeCandidate, focusMm).isEmpty()

// Trace lines for the grown holes, clipped to the current outer material.
private fun trueHoleTrace(
    trueOuter: PathsD,
    holeCandidate: PathsD,
    focusMm: Double
): PathsD {
    if (trueOuter.isEmpty() || holeCandidate.isEmpty()) return PathsD()
    // Group the candidate's non-degenerate contours by orientation and trace the group with the
    // larger total area.
    val bySign = LinkedHashMap<Int, MutableList<PathD>>()
    for (path in holeCandidate) {
        val signedArea = Clipper.area(PathsD.of(path))
        // Contours with fewer than three points or near-zero area carry no boundary to trace.
        if (path.size < 3 || abs(signedArea) <= 1e-9) continue
        bySign.getOrPut(if (signedArea >= 0.0) 1 else -1) { mutableListOf() }.add(path)
    }
    val voidSign = bySign.entries.maxByOrNull { entry ->
        entry.value.sumOf { abs(Clipper.area(PathsD.of(it))) }
    }?.key
    val voidBoundaries = PathsD()
    voidSign?.let { bySign.getValue(it) }?.forEach { voidBoundaries.add(it) }
    // No usable contour leaves nothing to trace.
    if (voidBoundaries.isEmpty()) return PathsD()
    val margin = nearTangentMarginMm(focusMm)
    val clipped = intersectOpenPaths(areasToPerimeters(voidBoundaries), trueOuter, margin)
    return removeShortLines(clipped, focusMm * 0.5)
}

// Pieces of the outer material outside the hole candidate that have the outer's orientation,
// do not touch the outer's edge and are not fully covered by the islands already found.
private fun newlyIsolatedIslands(
    trueOuter: PathsD,
    holeCandidate: PathsD,
    focusMm: Double,
    alreadyFound: PathsD
): PathsD {
    if (trueOuter.isEmpty() || holeCandidate.isEmpty()) return PathsD()
    val materialOutsideHoles = Clipper.difference(trueOuter, holeCandidate, FillRule.NonZero)
    if (materialOutsideHoles.isEmpty()) return PathsD()

    // The orientation is taken from the summed signed area of the whole outer material.
    val outerSign = if (Clipper.area(trueOuter) >= 0.0) 1 else -1
    val touchEdgeMargin = focusMm * 0.01
    val found = PathsD()
    for (path in materialOutsideHoles) {
        val signedArea = Clipper.area(PathsD.of(path))
        if (path.size < 3 || abs(signedArea) <= 1e-9 || (if (signedArea >= 0.0) 1 else -1) != outerSign) continue
        val piece = PathsD.of(path)
        // A piece that grows past the outer material by 0.01 focus touches the outer edge and is
        // not an island. With a 0.2 mm focus that margin is 0.002 mm.
        val grownPiece = Clipper.inflatePaths(piece, touchEdgeMargin, JoinType.Miter, EndType.Polygon, 2.0, SHELL_TREE_PRECISION)
        val touchesEdge = Clipper.difference(grownPiece, trueOuter, FillRule.EvenOdd, SHELL_TREE_PRECISION).isNotEmpty()
        // A piece already covered by a found island is skipped, so each island is registered once.
        if (!touchesEdge && (alreadyFound.isEmpty() || Clipper.difference(piece, alreadyFound, FillRule.EvenOdd).isNotEmpty())) {
            found.add(path)
        }
    }
    return found
}

// Outer contours of the boolean result that are not degenerate and survive an inward offset of
// half the focus. With an empty operand a difference returns the subject, anything else nothing.
private fun cleanOuterPaths(clipType: ClipType, subject: PathsD, clip: PathsD, focusMm: Double): PathsD {
    // An empty operand skips the tree build.
    if (subject.isEmpty() || clip.isEmpty()) return if (clipType == ClipType.Difference) subject else PathsD()
    val scale = 10.0.pow(SHELL_TREE_PRECISION.toDouble())
    val tree = PolyTree64()
    Clipper.booleanOp(
        clipType,
        Clipper.scalePaths64(subject, scale),
        Clipper.scalePaths64(clip, scale),
        tree,
        FillRule.EvenOdd
    )
    val live = PathsD()
    for (node in tree) {
        if (node !is PolyPath64) continue
        val polygon = node.polygon ?: continue
        val outerPath = Clipper.scalePathD(polygon, 1.0 / scale) ?: continue
        if (outerPath.size < 3 || abs(Clipper.area(PathsD.of(outerPath))) <= 1e-9) continue
        // Keeps only contours that still have area after shrinking by half a focus, i.e. that have
        // room somewhere for a line.
        if (Clipper.inflatePaths(PathsD.of(outerPath), -focusMm / 2.0, JoinType.Round, EndType.Polygon).isNotEmpty()) {
            live.add(outerPath)
        }
    }
    return live
}

// The candidates clipped to the reference's bounding box grown by reachMm.
private fun pathsWithinReach(reference: PathsD, candidates: PathsD, reachMm: Double): PathsD {
    if (candidates.isEmpty()) return candidates
    val referenceBounds = boundsOf(reference)
    val candidateBounds = boundsOf(candidates)
    val mayOverlap = referenceBounds.left - reachMm <= candidateBounds.right &&
        candidateBounds.left <= referenceBounds.right + reachMm &&
        referenceBounds.top - reachMm <= candidateBounds.bottom &&
        candidateBounds.top <= referenceBounds.bottom + reachMm
    if (!mayOverlap) return PathsD()
    val clipRect = PathsD.of(
        PathD.of(
            PointD(referenceBounds.left - reachMm, referenceBounds.top - reachMm),
            PointD(referenceBounds.right + reachMm, referenceBounds.top - reachMm),
            PointD(referenceBounds.right + reachMm, referenceBounds.bottom + reachMm),
            PointD(referenceBounds.left - reachMm, referenceBounds.bottom + reachMm)
        )
    )
    return Clipper.intersect(candidates, clipRect, FillRule.EvenOdd)
}

// The part of the current outer material within reach of the hole; the whole outer when it has
// at most one path or nothing is within reach.
private fun nearbyOuterFor(hole: PathsD, currentOuter: PathsD, reachMm: Double): PathsD {
    // With at most one outer path there is nothing to narrow down.
    if (currentOuter.size <= 1) return currentOuter
    val nearby = pathsWithinReach(hole, currentOuter, reachMm)
    return if (nearby.isEmpty()) currentOuter else nearby
}

/**
 * With a 3 by 4 mm bounding box and a 0.1 mm focus, the diagonal is 5 mm, giving 50 + 10 = 60
 * rounds. An empty area or a focus of zero or less gives 0.
 */
private fun maxShellIterations(area: PathsD, focusMm: Double): Int {
    if (area.isEmpty() || focusMm <= 0.0) return 0
    val bounds = boundsOf(area)
    val diagonal = hypot(bounds.width, bounds.height)
    // Each round moves a wall by one focus width, so the diagonal bounds the useful round count;
    // ten extra rounds as margin.
    return (diagonal / focusMm).toInt() + 10
}

// Grows every pristine hole by delta, merges the grown holes and removes the nested island
// footprints from the result.
private fun growHoles(
    holePristinesFlat: PathsD,
    closingMm: Double,
    nestedIslandFootprints: PathsD,
    delta: Double
): PathsD {
    val grown = PathsD()
    for (holePristine in holePristinesFlat) {
        grown.addAll(Clipper.inflatePaths(PathsD.of(holePristine), delta, JoinType.Round, EndType.Polygon))
    }
    val merged = when {
        // A single grown hole needs no union or closing.
        grown.size <= 1 -> grown
        else -> {
            // Union the grown holes, then close them (grow and shrink by closingMm) to merge
            // near-touching pieces.
            val unioned = Clipper.union(grown, FillRule.NonZero)
            val overshot = Clipper.inflatePaths(unioned, closingMm, JoinType.Round, EndType.Polygon)
            Clipper.inflatePaths(overshot, -closingMm, JoinType.Round, EndType.Polygon)
        }
    }
    return when {
        // Island footprints are cut out so the hole material stays clear of them.
        merged.isEmpty() || nestedIslandFootprints.isEmpty() -> merged
        else -> Clipper.difference(merged, nestedIslandFootprints, FillRule.EvenOdd)
    }
}
