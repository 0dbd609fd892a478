package com.zenrarex.jvelaser.gcode

import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD
import clipper2.core.RectD

import com.zenrarex.jvelaser.geometry.Bounds
import com.zenrarex.jvelaser.slicing.SlicedLine

import kotlin.math.ceil
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong

import clipper2.Clipper

/**
 * Generates the G-code for a sliced job.
 *
 * Pipeline:
 *  1. Split each [SlicedLine] path into short straight runs ([MAX_SEGMENT_MM]); each
 *     run keeps its pass's settings.
 *  2. If a cut-off shape is given, clip every run to that shape's bounding rectangle.
 *  3. Translate so the job sits at the configured origin (top-left, or centre).
 *  4. Order the runs with a greedy nearest-neighbour travel optimisation.
 *  5. Emit: laser-off, prefix, then per run the power/speed/move and the pass
 *     scan(s), then laser-off and suffix.
 *
 * Output uses `\r\n` line endings.
 */

/** Longest straight run kept before a line is subdivided. */
private const val MAX_SEGMENT_MM = 2.0

/** Converts mm/s speeds to the per-minute feed rate written to the G-code. */
private const val SECONDS_PER_MINUTE = 60.0

/** Decimal places for coordinates. */
private const val COORDINATE_DECIMALS = 4

/** Distances below this count as "coincident" when ordering runs. */
private const val COINCIDENCE_EPSILON_MM = 1.0e-6

/**
 * Produces the G-code text for [lines]. In [outlineMode] every run is scanned once per
 * round, and the whole ordered round is repeated as many times as the highest pass
 * count. An optional [cutoff] shape clips the job to it. [globalBounds] lets
 * corner/centre positioning key off the whole job's bounding box; null (or empty)
 * falls back to the packet's own bounds.
 */
fun generateGCode(
    lines: List<SlicedLine>,
    config: GCodeConfig,
    outlineMode: Boolean = false,
    cutoff: PathsD? = null,
    globalBounds: Bounds? = null,
): String {
    validateTemplates(config)
    var segments = splitIntoSegments(lines)
    if (cutoff != null) segments = clipToCutoff(segments, cutoff)
    segments = applyPositioning(segments, config, globalBounds)

    val ordered = if (outlineMode) {
        // One pass per run in each round, repeated once per pass the original job
        // asked for (at least once).
        val base = greedyOrder(segments.map { it.copy(settings = it.settings.copy(passes = 1)) })
        // Example: passes 1, 3 and 2 give three rounds. An empty segment list gives one.
        val scans = segments.maxOfOrNull { it.settings.passes }?.coerceAtLeast(1) ?: 1
        // Every round repeats the same order, so each new round travels from the last run's end
        // back to the first run.
        buildList { repeat(scans) { addAll(base) } }
    } else {
        greedyOrder(segments)
    }

    return emit(ordered, config)
}

/** Rejects template values whose `?` placeholder count is wrong. */
private fun validateTemplates(config: GCodeConfig) {
    requirePlaceholderCount(config.headSpeedTemplate, 1, "Head speed")
    requirePlaceholderCount(config.laserOnTemplate, 1, "Laser on")
    requirePlaceholderCount(config.moveHeadTemplate, 2, "Move head")
}

private fun requirePlaceholderCount(template: String, expected: Int, label: String) {
    // Every `?` counts, so a literal question mark in a template also counts as a placeholder.
    val actual = template.count { it == '?' }
    require(actual == expected) {
        "$label template must contain exactly $expected '?' ${if (expected == 1) "placeholder" else "placeholders"}, found $actual: \"$template\""
    }
}

/**
 * Splits sliced paths into straight runs no longer than [MAX_SEGMENT_MM], tagging
 * each with the settings of the line it came from.
 */
private fun splitIntoSegments(lines: List<SlicedLine>): List<Segment> {
    val segments = ArrayList<Segment>()
    for (line in lines) {
        val path = line.path
        // A path with fewer than two points gives an empty range and adds nothing.
        for (i in 0 until path.size - 1) {
            val a = path[i]
            val b = path[i + 1]
            val length = dist(a, b)
            // Zero-length edges are dropped, so later distance and ordering code never sees a
            // point segment.
            if (length <= 0.0) continue
            if (length <= MAX_SEGMENT_MM) {
                segments.add(Segment(a, b, line.settings))
            } else {
                // Example: a 5 mm edge gives ceil(2.5) = 3 pieces of about 1.667 mm.
                val subdivisions = ceil(length / MAX_SEGMENT_MM).toInt()
                for (k in 0 until subdivisions) {
                    val t0 = k.toDouble() / subdivisions
                    val t1 = (k + 1).toDouble() / subdivisions
                    // Each point is interpolated from a and b, not from the previous piece, so
                    // neighbouring pieces share exact endpoints.
                    segments.add(Segment(lerp(a, b, t0), lerp(a, b, t1), line.settings))
                }
            }
        }
    }
    return segments
}

/**
 * Keeps only the parts of the segments inside the [cutoff] shape's bounding
 * rectangle, using Clipper's rect line clipping. Parts outside are dropped.
 * Rect-clipping returns open path pieces.
 */
private fun clipToCutoff(segments: List<Segment>, cutoff: PathsD): List<Segment> {
    // A cutoff with no vertices removes the whole job.
    val rect = boundsOf(cutoff) ?: return emptyList()
    if (rect.isEmpty) return emptyList()

    val out = ArrayList<Segment>()
    segments.forEach { seg ->
        val run = PathD.of(seg.start, seg.end)
        val clipped: PathsD = Clipper.executeRectClipLines(rect, run, CUTOFF_PRECISION)
        clipped.forEach { piece ->
            if (piece.size >= 2) out.add(Segment(piece.first(), piece.last(), seg.settings))
        }
    }
    return out
}

/** Decimal precision passed to the rect clipper. */
private const val CUTOFF_PRECISION = 4

/** Axis-aligned bounds of a set of paths, or null if there are no vertices. */
private fun boundsOf(paths: PathsD): RectD? {
    var minX = Double.MAX_VALUE
    var minY = Double.MAX_VALUE
    var maxX = -Double.MAX_VALUE
    var maxY = -Double.MAX_VALUE
    var any = false
    paths.forEach { path ->
        path.forEach { p ->
            any = true
            if (p.x < minX) minX = p.x
            if (p.x > maxX) maxX = p.x
            if (p.y < minY) minY = p.y
            if (p.y > maxY) maxY = p.y
        }
    }
    return if (any) RectD(minX, minY, maxX, maxY) else null
}

/**
 * Shifts all segments so the job's bounding box sits at the configured origin: with
 * [GCodeConfig.printFromCenter] the bounds centre is moved to (x offset, y offset),
 * otherwise the top-left corner is. Bounds are taken from [globalBounds] (the whole
 * job) when supplied and not empty, else from this packet alone.
 */
private fun applyPositioning(
    segments: List<Segment>,
    config: GCodeConfig,
    globalBounds: Bounds?,
): List<Segment> {
    // Needed because the fallback bounds of an empty list would be the MAX_VALUE sentinels.
    if (segments.isEmpty()) return segments
    val bounds = globalBounds?.takeIf { !it.isEmpty } ?: boundsOfSegments(segments)
    // Example: x bounds 10..30 centred on a 0 offset give an anchor of 20 and dx = -20.
    val anchorX = if (config.printFromCenter) (bounds.left + bounds.right) / 2.0 else bounds.left
    val anchorY = if (config.printFromCenter) (bounds.top + bounds.bottom) / 2.0 else bounds.top
    val dx = config.xOffsetMm - anchorX
    val dy = config.yOffsetMm - anchorY
    return segments.map {
        Segment(
            PointD(it.start.x + dx, it.start.y + dy),
            PointD(it.end.x + dx, it.end.y + dy),
            it.settings,
        )
    }
}

/** Bounds of every segment endpoint in the packet (fallback when no [Bounds] is passed). */
private fun boundsOfSegments(segments: List<Segment>): Bounds {
    var minX = Double.MAX_VALUE
    var minY = Double.MAX_VALUE
    var maxX = -Double.MAX_VALUE
    var maxY = -Double.MAX_VALUE
    for (s in segments) {
        for (p in listOf(s.start, s.end)) {
            if (p.x < minX) minX = p.x
            if (p.x > maxX) maxX = p.x
            if (p.y < minY) minY = p.y
            if (p.y > maxY) maxY = p.y
        }
    }
    return Bounds(minX, minY, maxX, maxY)
}

/**
 * Greedy nearest-neighbour travel optimisation: repeatedly pick the segment whose
 * endpoint (start, or the swapped/reversed end) is closest to the current head
 * position, flipping that segment so travel is minimised.
 */
private fun greedyOrder(segments: List<Segment>): List<Segment> {
    val remaining = segments.toMutableList()
    val result = ArrayList<Segment>()
    // Starts at the origin, as emit's head does, so the order and the jump decisions agree on the
    // first travel.
    var head = PointD(0.0, 0.0)

    while (remaining.isNotEmpty()) {
        var bestIndex = -1
        var bestFlip = false
        var bestDist = Double.MAX_VALUE
        // Coincidence tie-break: when a candidate is (within epsilon) as close as the
        // current best, prefer an EVEN-pass segment over an odd one — an even pass
        // count leaves the head back at the run's own start.
        var bestIsEvenPass = false
        for (i in remaining.indices) {
            val s = remaining[i]
            // Zero or negative pass counts count as one odd pass, matching emit, which always
            // scans at least once.
            val evenPass = s.settings.passes.coerceAtLeast(1) % 2 == 0
            val dStart = dist(head, s.start)
            val dEnd = dist(head, s.end)
            // Only a strictly closer point, or an even-pass tie against an odd best, replaces the
            // best. Other ties keep the earlier segment and prefer its start over its end.
            if (dStart < bestDist - COINCIDENCE_EPSILON_MM ||
                (dStart <= bestDist + COINCIDENCE_EPSILON_MM && evenPass && !bestIsEvenPass)
            ) {
                bestDist = dStart; bestIndex = i; bestFlip = false; bestIsEvenPass = evenPass
            }
            if (dEnd < bestDist - COINCIDENCE_EPSILON_MM ||
                (dEnd <= bestDist + COINCIDENCE_EPSILON_MM && evenPass && !bestIsEvenPass)
            ) {
                bestDist = dEnd; bestIndex = i; bestFlip = true; bestIsEvenPass = evenPass
            }
        }
        // bestIndex is always set here: any finite distance is below Double.MAX_VALUE, so the
        // first endpoint checked always wins.
        val chosen = remaining.removeAt(bestIndex)
        val base = if (bestFlip) chosen.copy(start = chosen.end, end = chosen.start) else chosen

        // An even-pass run that had to be travelled to: if its start is a dead end
        // (no remaining run touches it) while its end touches other runs, flip it so
        // the head finishes at the connected end and the next run can follow on.
        val reachedForFree = result.isNotEmpty() && bestDist <= COINCIDENCE_EPSILON_MM
        val passes = base.settings.passes.coerceAtLeast(1)
        val oriented =
            if (!reachedForFree && passes % 2 == 0) {
                // This looks only at remaining runs' endpoints, not at points along them.
                val startTouches = remaining.any { touchesPoint(it, base.start) }
                val endTouches = remaining.any { touchesPoint(it, base.end) }
                if (!startTouches && endTouches) base.copy(start = base.end, end = base.start) else base
            } else {
                base
            }
        result.add(oriented)
        // Track where the head actually is after the run's passes: an ODD count ends
        // on the far (move) end, an EVEN count returns to the start.
        head = if (passes % 2 == 1) oriented.end else oriented.start
    }
    return result
}

/**
 * Emits the final G-code text and converts to `\r\n`. Tracks the laser, power and head
 * speed so it only emits the laser-off, laser-on and head-speed lines when they
 * actually change; when the gap to the next run exceeds 0.9 focus spots it turns the
 * laser off, sets [GCodeConfig.idleTravelSpeedMmPerSec] and moves to the run's start.
 */
private fun emit(order: List<Segment>, config: GCodeConfig): String {
    val body = StringBuilder()
    emitLine(body, config.laserOffTemplate)
    emitLine(body, config.prefix)

    var head = PointD(0.0, 0.0)
    var laserOn = false
    var currentPower: Int? = null
    var currentSpeed: Double? = null
    // Example: a 0.1 mm focus spot gives a 0.09 mm threshold. A smaller gap writes no travel move,
    // so the first burn move starts from the current head position with the laser still on.
    val jumpThreshold = 0.9 * config.focusPointSizeMm

    order.forEach { seg ->
        // A gap from the head wider than the threshold is a jump: blank the laser,
        // set the travel speed, and move to the run's start.
        if (dist(head, seg.start) > jumpThreshold) {
            if (laserOn) {
                emitLine(body, config.laserOffTemplate); laserOn = false
            }
            // Speeds are compared exactly. After a travel move the run's own speed always differs,
            // so it is written again below.
            if (currentSpeed != config.idleTravelSpeedMmPerSec) {
                // Example: 10 mm/s is written as 600.
                emitLine(body, fillPlaceholders(config.headSpeedTemplate, formatNumber(config.idleTravelSpeedMmPerSec * SECONDS_PER_MINUTE)))
                currentSpeed = config.idleTravelSpeedMmPerSec
            }
            emitLine(body, fillPlaceholders(config.moveHeadTemplate, formatNumber(seg.start.x), formatNumber(seg.start.y)))
        }
        head = seg.start

        val power = seg.settings.powerPercent
        // Laser-on is rewritten after every laser-off, even when the power has not changed.
        if (!laserOn || currentPower != power) {
            // Example: 50% gives 127.5, which rounds to 128.
            emitLine(body, fillPlaceholders(config.laserOnTemplate, percentTo255(power).toString()))
            laserOn = true
            currentPower = power
        }
        val speed = seg.settings.speedMmPerSec
        if (currentSpeed != speed) {
            emitLine(body, fillPlaceholders(config.headSpeedTemplate, formatNumber(speed * SECONDS_PER_MINUTE)))
            currentSpeed = speed
        }

        val passes = seg.settings.passes.coerceAtLeast(1)
        var currentDot = seg.start
        for (pass in 1..passes) {
            // Odd passes end on the far end and even passes return to the start. greedyOrder
            // assumes the same rule when it tracks the head.
            val dest = if (pass % 2 == 1) seg.end else seg.start
            emitLine(body, fillPlaceholders(config.moveHeadTemplate, formatNumber(dest.x), formatNumber(dest.y)))
            currentDot = dest
        }
        head = currentDot
    }

    emitLine(body, config.laserOffTemplate)
    emitLine(body, config.suffix)

    // Normalise line endings to \r\n.
    return body.toString().replace("\n", "\r\n")
}

private fun dist(a: PointD, b: PointD): Double = hypot(a.x - b.x, a.y - b.y)

/** True when [segment] touches [point] (within the coincidence epsilon). */
private fun touchesPoint(segment: Segment, point: PointD): Boolean =
    dist(segment.start, point) <= COINCIDENCE_EPSILON_MM || dist(segment.end, point) <= COINCIDENCE_EPSILON_MM

private fun lerp(a: PointD, b: PointD, t: Double): PointD =
    PointD(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)

/**
 * Converts a 0–100 power percentage to a 0–255 value, rounded to the nearest integer
 * and clamped to 0..255.
 */
private fun percentTo255(percent: Int): Int = (percent / 100.0 * 255.0).roundToInt().coerceIn(0, 255)

/** Fills a template's sequential `?` placeholders with [values]. */
private fun fillPlaceholders(template: String, vararg values: String): String {
    if (values.isEmpty()) return template
    val sb = StringBuilder(template.length)
    var index = 0
    for (c in template) {
        // A spare `?` stays as literal text. Templates not checked by validateTemplates are never
        // filled.
        if (c == '?' && index < values.size) sb.append(values[index++]) else sb.append(c)
    }
    return sb.toString()
}

/**
 * Formats a coordinate with fixed decimals, trailing zeros (and a then-bare trailing
 * `.`) stripped.
 */
private fun formatNumber(value: Double, decimals: Int = COORDINATE_DECIMALS): String {
    val scale = 10.0.pow(decimals)
    // Example: 12.5 scales to 125000, giving "12.5". 3.0 gives "3".
    val scaled = (value * scale).roundToLong()
    val negative = scaled < 0
    val magnitude = abs(scaled)
    val whole = magnitude / scale.roundToLong()
    // The padding keeps leading zeros. Example: -0.05 scales to -500, giving whole 0 and fraction
    // "0500", trimmed to "05", so "-0.05".
    val fracDigits = (magnitude % scale.roundToLong()).toString().padStart(decimals, '0').trimEnd('0')
    val sign = if (negative && (whole != 0L || fracDigits.isNotEmpty())) "-" else ""
    return if (fracDigits.isEmpty()) "$sign$whole" else "$sign$whole.$fracDigits"
}

private fun emitLine(body: StringBuilder, text: String) {
    // Only `\n` is written here; the whole text is converted to `\r\n` at the end.
    body.append(text).append('\n')
}
