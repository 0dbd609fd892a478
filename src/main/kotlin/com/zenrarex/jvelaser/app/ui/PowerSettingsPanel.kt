/*
 * Renders the laser power settings. In outline mode it shows one Speed/Passes/Power row bound to
 * AppState.outlineSettings; otherwise it shows a table with a header and one row per layer. Fill
 * layers with shells enabled also get animated extra rows: a single etch row, or a shell row plus
 * an inner-shell row when the fill area has holes. Every edit flows from a dense field's commit,
 * through a small handler, into state.updateLayer(index) or updateOutlineSettings with a copied
 * value, so the panel itself holds no data besides remembered lambdas and animated alphas. Header
 * and rows share one fixed leading column and the same column weights, which keeps the columns
 * aligned.
 */
package com.zenrarex.jvelaser.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.color.Argb
import com.zenrarex.jvelaser.color.forDisplay
import com.zenrarex.jvelaser.model.FillDirection
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.Layer
import com.zenrarex.jvelaser.model.LineLayer
import com.zenrarex.jvelaser.slicing.fillAreaHasHoles

/**
 * Lowest speed the Speed fields accept, so zero is excluded.
 */
private const val MIN_SPEED_MM_PER_SEC = 0.01
/**
 * Power fields clamp into 1..100, so a typed 0 commits as 1 and a typed 150 as 100.
 */
private const val MIN_POWER_PERCENT = 1
private const val MAX_POWER_PERCENT = 100
/**
 * The fixed leading column holds checkboxes, direction glyphs, the header spacer and the inner-row
 * spacer. InnerShellCountCell reclaims this width plus one gap.
 */
private val CheckboxColumnWidth = 28.dp
/**
 * Header and every row use the same four weights, so the width left after the leading column and
 * gaps splits 7:6:4:5 out of 22. For example, 440 dp splits into 140, 120, 80 and 100 dp.
 */
private const val LayerColumnWeight = 7f
private const val SpeedColumnWeight = 6f
private const val PassesColumnWeight = 4f
private const val PowerColumnWeight = 5f
/**
 * Each row has five children spaced by this gap, so four gaps (16 dp) come off the row width
 * before the weights are applied.
 */
private val ColumnGap = 4.dp
/**
 * Used only by cellAlpha; the shell-row AnimatedVisibility spells out its own 150 ms tweens.
 */
private const val CELL_FADE_DURATION_MS = 150
/**
 * Order of the direction cycle that next() walks on each glyph click: horizontal, forward
 * diagonal, vertical, backward diagonal, then back to horizontal.
 */
private val FILL_DIRECTION_CYCLE = listOf(
    FillDirection.HORIZONTAL,
    FillDirection.DIAGONAL_FORWARD,
    FillDirection.VERTICAL,
    FillDirection.DIAGONAL_BACKWARD,
)

/**
 * Power settings panel. In outline mode shows a single Speed/Passes/Power row;
 * otherwise shows the layer table.
 */
@Composable
fun PowerSettingsPanel(state: AppState, modifier: Modifier = Modifier) {
    // Outline mode edits the single outlineSettings; the table edits the per-layer settings in
    // state.layers.
    if (state.outlineOnly) {
        OutlineModeRow(state, modifier)
    } else {
        LayerTable(state, modifier)
    }
}

/**
 * Format a speed value for display, always showing one decimal place
 * (e.g. "30.0").
 */
internal fun formatSpeed(value: Double): String {
    // Kotlin's String.format uses the default locale, so the decimal separator follows it.
    // Rounding is half-up, so 2.25 shows as "2.3" and 30 shows as "30.0".
    return "%.1f".format(value)
}

/**
 * Label text followed on the same line by the unit in parentheses,
 * drawn in a smaller, normal-weight font with the surface variant color.
 */
@Composable
private fun labelWithUnit(
    text: String,
    unit: String? = null,
): AnnotatedString {
    // Without a unit the label stays a plain string with no spans.
    if (unit == null) return AnnotatedString(text)
    // The color is read here, in composable scope, because the buildAnnotatedString lambda is not
    // composable and cannot read MaterialTheme.
    val unitColor = MaterialTheme.colorScheme.onSurfaceVariant
    return buildAnnotatedString {
        append(text)
        append(" ")
        // Only the "(unit)" span is restyled, so "Speed (mm/s)" keeps the caller's weight on
        // "Speed". In HeaderCell that weight is bold, while the unit is forced back to normal.
        withStyle(
            SpanStyle(
                color = unitColor,
                fontSize = 10.sp,
                fontWeight = FontWeight.Normal,
            ),
        ) {
            append("($unit)")
        }
    }
}

/**
 * Outline mode row showing a single row of fields:
 * Speed (mm/s, Double), Passes (Int), Power (1-100%, Int).
 */
@Composable
private fun OutlineModeRow(state: AppState, modifier: Modifier = Modifier) {
    // The three fields share the width equally with 12 dp between them.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Commits go through AppState.setSpeed, which copies outlineSettings with the new speed.
        LabeledDoubleField(
            label = "Speed",
            value = state.outlineSettings.speedMmPerSec,
            minValue = MIN_SPEED_MM_PER_SEC,
            onCommit = { newValue -> state.setSpeed(newValue) },
            modifier = Modifier.weight(1f),
            unit = "mm/s",
        )
        // Passes may be 0 and has no upper bound, since maxValue defaults to Int.MAX_VALUE.
        LabeledIntField(
            label = "Passes",
            value = state.outlineSettings.passes,
            minValue = 0,
            onCommit = { newValue -> state.setPasses(newValue) },
            modifier = Modifier.weight(1f),
        )
        // Power is bounded on both sides, to 1..100.
        LabeledIntField(
            label = "Power",
            value = state.outlineSettings.powerPercent,
            minValue = MIN_POWER_PERCENT,
            onCommit = { newValue -> state.setPower(newValue) },
            modifier = Modifier.weight(1f),
            maxValue = MAX_POWER_PERCENT,
            unit = "%",
        )
    }
}

/** Sets the etch shell power of layer [index]. */
private fun etchShellRowPower(state: AppState, index: Int, newPower: Int) {
    state.updateLayer(index) { innerShellRowPowerLayer(newPower, it) }
}

/** Sets the inner-shell row count of fill layer [index]. */
private fun innerShellRowCount(state: AppState, index: Int, newCount: Int) {
    // Both the etch row and the inner-shell row commit their counts here, so the etch count and
    // the inner-shell count are the same innerShellCount field.
    state.updateLayer(index) { innerShellRowCountLayer(newCount, it) }
}

private fun innerShellRowCountLayer(newCount: Int, layer: Layer): Layer {
    // The cast smart-casts layer for the rest of the function. If the layer at the index is not a
    // FillLayer, this throws ClassCastException, so callers must pass fill-layer indices only.
    layer as FillLayer
    return layer.copy(innerShellCount = newCount)
}

/** Sets the inner-shell row speed of fill layer [index]. */
private fun innerShellRowSpeed(state: AppState, index: Int, newSpeed: Double) {
    state.updateLayer(index) { innerShellRowSpeedLayer(newSpeed, it) }
}

private fun innerShellRowSpeedLayer(newSpeed: Double, layer: Layer): Layer {
    layer as FillLayer
    // Two nested copies replace only speedMmPerSec; every other layer and settings field carries
    // over unchanged.
    return layer.copy(innerShellSettings = layer.innerShellSettings.copy(speedMmPerSec = newSpeed))
}

/** Sets the inner-shell row passes of fill layer [index]. */
private fun innerShellRowPasses(state: AppState, index: Int, newPasses: Int) {
    state.updateLayer(index) { innerShellRowPassesLayer(newPasses, it) }
}

private fun innerShellRowPassesLayer(newPasses: Int, layer: Layer): Layer {
    layer as FillLayer
    // Same nested-copy pattern as the speed setter above, replacing only passes.
    return layer.copy(innerShellSettings = layer.innerShellSettings.copy(passes = newPasses))
}

/** Sets the inner-shell row power of fill layer [index]. */
private fun innerShellRowPower(state: AppState, index: Int, newPower: Int) {
    state.updateLayer(index) { innerShellRowPowerLayer(newPower, it) }
}

private fun innerShellRowPowerLayer(newPower: Int, layer: Layer): Layer {
    layer as FillLayer
    // Same nested-copy pattern, replacing only powerPercent.
    return layer.copy(innerShellSettings = layer.innerShellSettings.copy(powerPercent = newPower))
}

/**
 * Measures the content [reclaimed] wider than the incoming maximum width while reporting
 * the original width, and places it shifted left by the same amount.
 */
private fun Modifier.widenToFillRemaining(reclaimed: Dp): Modifier =
    layout { measurable, constraints ->
        val extraPx = reclaimed.roundToPx()
        val widened = measurable.measure(
            constraints.copy(maxWidth = constraints.maxWidth + extraPx),
        )
        layout(constraints.maxWidth, widened.height) {
            widened.placeRelative(-extraPx, 0)
        }
    }

/** Non-negative value clamp for the shell-count cells. */
private fun Int.coerceAtLeastZero(): Int = if (this < 0) 0 else this

/** Lower-bound clamp for the decimal property cells. */
private fun Double.coerceAtLeastValue(min: Double): Double = if (this < min) min else this

/** Bounded clamp for the integer property cells. */
private fun Int.coerceInRange(minValue: Int, maxValue: Int): Int = coerceIn(minValue, maxValue)

// Label over a dense numeric input; entered values are kept at or above minValue.
@Composable
private fun LabeledDoubleField(
    label: String,
    value: Double,
    minValue: Double,
    onCommit: (Double) -> Unit,
    modifier: Modifier = Modifier,
    unit: String? = null,
) {
    Column(modifier = modifier) {
        Text(labelWithUnit(label, unit))
        // The format reference is remembered so the same function object is passed on each
        // recomposition. The validate lambda is rebuilt only when minValue changes; with minValue
        // 0.01 it turns a typed 0 into 0.01.
        DenseNumberField(
            value,
            onCommit,
            Modifier.fillMaxWidth(),
            format = remember { ::formatSpeed },
            validate = remember(minValue) { { it.coerceAtLeast(minValue) } },
        )
    }
}

// Label over a dense integer input; entered values are kept within minValue..maxValue.
@Composable
private fun LabeledIntField(
    label: String,
    value: Int,
    minValue: Int,
    onCommit: (Int) -> Unit,
    modifier: Modifier = Modifier,
    maxValue: Int = Int.MAX_VALUE,
    unit: String? = null,
) {
    Column(modifier = modifier) {
        Text(labelWithUnit(label, unit))
        // coerceIn throws if minValue exceeds maxValue; the callers here pass 0 or 1 with maxValue
        // 100 or Int.MAX_VALUE.
        DenseIntField(
            value,
            onCommit,
            Modifier.fillMaxWidth(),
            validate = remember(minValue, maxValue) { { it.coerceIn(minValue, maxValue) } },
        )
    }
}

@Composable
private fun LayerTable(state: AppState, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header comes first, then each layer is drawn below its own divider.
        TableHeaderRow()

        // The index is the layer's position in state.layers, and every handler below uses it as
        // the updateLayer target.
        state.layers.forEachIndexed { index, layer ->

            HorizontalDivider()

            // A layer of any type other than these two draws only its divider.
            when (layer) {
                is LineLayer -> LineLayerRow(state, index, layer)
                is FillLayer -> {
                    FillLayerRow(state, index, layer)
                    // Extra rows exist only when shellsEnabled. Unchecking Use collapses them over
                    // 150 ms, combining a vertical shrink with a fade, and checking it again
                    // expands them.
                    if (layer.shellsEnabled) {
                        // Extra rows slide in and out as the layer is enabled or disabled.
                        AnimatedVisibility(
                            visible = layer.enabled,
                            enter = expandVertically(animationSpec = tween(150)) +
                                    fadeIn(animationSpec = tween(150)),
                            exit = shrinkVertically(animationSpec = tween(150)) +
                                    fadeOut(animationSpec = tween(150)),
                        ) {
                            // LayerTableEntry is an extension on AnimatedVisibilityScope, so it
                            // can only be called inside this content lambda.
                            LayerTableEntry(layer, state, index)
                        }
                    }
                }
            }
        }

    }
}

// ---------- Table header row ----------

@Composable
private fun TableHeaderRow() {
    // Padding, spacing and alignment match the data rows, so the header cells sit over their
    // columns.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(ColumnGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This spacer keeps the leading column empty so the header titles line up with the cells
        // below.
        Spacer(Modifier.width(CheckboxColumnWidth))
        HeaderCell("Layer", Modifier.weight(LayerColumnWeight))
        HeaderCell("Speed", Modifier.weight(SpeedColumnWeight), unit = "mm/s")
        HeaderCell("Passes", Modifier.weight(PassesColumnWeight))
        HeaderCell("Power", Modifier.weight(PowerColumnWeight), unit = "%")
    }
}

@Composable
private fun HeaderCell(text: String, modifier: Modifier, unit: String? = null) {
    // maxLines = 1 keeps every title on one line even when a narrow weight column would wrap it.
    Text(
        text = labelWithUnit(text, unit),
        modifier = modifier,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

@Composable
private fun LineLayerRow(state: AppState, index: Int, layer: LineLayer) {
    // Passes stays visible whenever the layer is enabled, so a user can raise it from 0 and bring
    // speed and power back.
    val cellsVisible = layer.enabled
    // Speed and power only matter when the layer is enabled and actually burns (passes > 0).
    val powerSettingsEnabled = cellsVisible && layer.settings.passes > 0
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ColumnGap),
    ) {
        // The handler flips enabled through toggleLayerEnabled(index) instead of using the
        // checkbox's new value.
        Checkbox(
            checked = layer.enabled,
            onCheckedChange = { onLineLayerToggled(state, index, it) },
            modifier = Modifier.width(CheckboxColumnWidth),
        )
        LayerNameCell(layer.name, layer.color, Modifier.weight(LayerColumnWeight))
        // For an enabled layer with 0 passes, speed fades out and is disabled, while passes stays
        // editable.
        DoubleCell(
            value = layer.settings.speedMmPerSec,
            minValue = MIN_SPEED_MM_PER_SEC,
            enabled = powerSettingsEnabled,
            modifier = Modifier.weight(SpeedColumnWeight),
            visible = powerSettingsEnabled,
        ) { onLineSpeedChanged(state, index, it) }
        IntCell(
            value = layer.settings.passes,
            minValue = 0,
            enabled = cellsVisible,
            modifier = Modifier.weight(PassesColumnWeight),
            visible = cellsVisible,
        ) { onLinePassesChanged(state, index, it) }
        // The power cell follows the same show and enable rule as speed, and clamps into 1..100.
        IntCell(
            value = layer.settings.powerPercent,
            minValue = MIN_POWER_PERCENT,
            maxValue = MAX_POWER_PERCENT,
            enabled = powerSettingsEnabled,
            modifier = Modifier.weight(PowerColumnWeight),
            visible = powerSettingsEnabled,
        ) { onLinePowerChanged(state, index, it) }
    }
}

// ── Fill layer row ────────────────────────────────────────────────────────────

/**
 * Each edit goes through the onFill* handlers with a copied layer, so this row keeps no local
 * state.
 */
@Composable
private fun FillLayerRow(state: AppState, index: Int, layer: FillLayer) {
    // The Speed/Power cells only mean anything for a layer that actually burns, so
    // they hide when the layer is off (Use unchecked) or when there are no passes.
    val fieldsVisible = layer.enabled
    // Same rule as for line layers: speed and power need an enabled layer with at least one pass.
    val burningFieldsVisible = fieldsVisible && layer.settings.passes > 0
    // The Row mirrors the header's spacing so each cell lands in its weighted column.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(ColumnGap),
        verticalAlignment     = Alignment.CenterVertically
    ) {
        // Use checkbox: toggles whether the layer is enabled.
        Checkbox(
            checked         = layer.enabled,
            onCheckedChange = { checked ->
                onFillLayerToggled(state, index, checked)
            },
            modifier        = Modifier.width(CheckboxColumnWidth)
        )
        // Name
        LayerNameCell(layer.name, layer.color, Modifier.weight(LayerColumnWeight))
        // Speed
        DoubleCell(layer.settings.speedMmPerSec, minValue = MIN_SPEED_MM_PER_SEC, enabled = burningFieldsVisible,
            visible = burningFieldsVisible, modifier = Modifier.weight(SpeedColumnWeight)) { v ->
            onFillSpeedChanged(state, index, v)
        }
        // Passes
        IntCell(layer.settings.passes, minValue = 0, enabled = fieldsVisible,
            visible = fieldsVisible, modifier = Modifier.weight(PassesColumnWeight)) { v ->
            onFillPassesChanged(state, index, v)
        }
        // Power
        IntCell(layer.settings.powerPercent, minValue = MIN_POWER_PERCENT, maxValue = MAX_POWER_PERCENT, enabled = burningFieldsVisible,
            visible = burningFieldsVisible, modifier = Modifier.weight(PowerColumnWeight)) { v ->
            onFillPowerChanged(state, index, v)
        }
    }
}

@Composable
private fun ShellRow(state: AppState, index: Int, layer: FillLayer) {
    // A count of 0 leaves only the count cell and glyph active. Passes appears once count > 0, and
    // speed and power once passes > 0 as well.
    val countEnabled = layer.shellCount > 0
    val paramsEnabled = countEnabled && layer.shellSettings.passes > 0
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(ColumnGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fill-direction indicator cell.
        FillDirectionGlyphCell(layer.fillDirection, Modifier.width(CheckboxColumnWidth)) {
            // The glyph shows and advances the layer-wide fillDirection, the same field the etch
            // row's glyph edits.
            state.updateLayer(index) { advanceShellDirection(it) }
        }
        // The commit handler rewrites the count and the shell settings together in a single
        // updateLayer call.
        ShellCountCell(layer.shellCount, Modifier.weight(LayerColumnWeight)) { count ->
            state.updateLayer(index) {
                it as FillLayer
                // The current shell speed is kept if it is positive, otherwise it becomes 10.0.
                // For example, count 3 on settings of speed 0, passes 0 and power 0 yields speed
                // 10.0, passes 1 and power 50; settings of 25, 2 and 70 are kept as they are.
                val shellSpeed = it.shellSettings.speedMmPerSec.takeIf { v -> v > 0.0 } ?: 10.0
                // Count 0 zeroes passes, which hides speed and power. A nonzero count brings back
                // at least one pass and 50% power when those were unset, so the row becomes usable
                // again.
                it.copy(shellCount = count, shellSettings = if (count == 0) {
                    // Only passes is zeroed here; the stored speed and power stay, and reappear
                    // once passes is raised.
                    it.shellSettings.copy(passes = 0)
                } else {
                    it.shellSettings.copy(
                        speedMmPerSec = shellSpeed,
                        passes = if (it.shellSettings.passes > 0) it.shellSettings.passes else 1,
                        powerPercent = if (it.shellSettings.powerPercent > 0) it.shellSettings.powerPercent else 50
                    )
                })
            }
        }
        // Arguments are positional here: value, minValue, enabled, then modifier.
        DoubleCell(layer.shellSettings.speedMmPerSec, MIN_SPEED_MM_PER_SEC, paramsEnabled, Modifier.weight(SpeedColumnWeight), visible = paramsEnabled) { value ->
            onShellSpeedChanged(state, index, value)
        }
        // Passes edits shellSettings directly through onShellPassesChanged. Setting it to 0 hides
        // speed and power but keeps the shell count.
        IntCell(layer.shellSettings.passes, minValue = 0, enabled = countEnabled, modifier = Modifier.weight(PassesColumnWeight), visible = countEnabled) { value ->
            onShellPassesChanged(state, index, value)
        }
        IntCell(layer.shellSettings.powerPercent, minValue = MIN_POWER_PERCENT, enabled = paramsEnabled, modifier = Modifier.weight(PowerColumnWeight), maxValue = MAX_POWER_PERCENT, visible = paramsEnabled) { value ->
            onShellPowerChanged(state, index, value)
        }
    }
}

// Row that edits the inner etch shells of a fill layer.
@Composable
private fun EtchShellRow(
    state: AppState,
    index: Int,
    layer: FillLayer,
) {
    // Etch rows reuse innerShellCount and innerShellSettings for their count, speed, passes and
    // power.
    val fieldsEnabled = layer.innerShellCount > 0
    val powerEnabled = fieldsEnabled && layer.innerShellSettings.passes > 0
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(ColumnGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clicking this glyph cycles the same layer-wide fillDirection that the shell row's glyph
        // edits.
        FillDirectionGlyphCell(
            direction = layer.fillDirection,
            modifier = Modifier.width(CheckboxColumnWidth),
            onClick = { state.updateLayer(index) { advanceEtchDirection(it) } },
        )
        // ShellCountCell clamps the count into 1..999. This handler then writes innerShellCount
        // alone, with none of the pass or power defaults that the shell row's handler fills in.
        ShellCountCell(
            count = layer.innerShellCount,
            modifier = Modifier.weight(LayerColumnWeight),
            onCommit = { newCount -> innerShellRowCount(state, index, newCount) },
        )
        // Speed and power need both a count and at least one pass, just as in the other rows.
        DoubleCell(
            value = layer.innerShellSettings.speedMmPerSec,
            minValue = MIN_SPEED_MM_PER_SEC,
            enabled = powerEnabled,
            modifier = Modifier.weight(SpeedColumnWeight),
            visible = powerEnabled,
            onCommit = { newSpeed -> innerShellRowSpeed(state, index, newSpeed) },
        )
        IntCell(
            value = layer.innerShellSettings.passes,
            minValue = 0,
            enabled = fieldsEnabled,
            modifier = Modifier.weight(PassesColumnWeight),
            visible = fieldsEnabled,
            onCommit = { newPasses -> innerShellRowPasses(state, index, newPasses) },
        )
        IntCell(
            value = layer.innerShellSettings.powerPercent,
            minValue = MIN_POWER_PERCENT,
            enabled = powerEnabled,
            maxValue = MAX_POWER_PERCENT,
            modifier = Modifier.weight(PowerColumnWeight),
            visible = powerEnabled,
            onCommit = { newPower -> innerShellRowPower(state, index, newPower) },
        )
    }
}

// Row that edits the inner shell settings of a single fill layer.
// Speed and power only apply when there are shells and at least one pass.
@Composable
private fun InnerShellRow(state: AppState, index: Int, layer: FillLayer) {
    // Same visibility rules as the etch row, over the same inner-shell fields.
    val fieldsEnabled = layer.innerShellCount > 0
    val burningFieldsEnabled = fieldsEnabled && layer.innerShellSettings.passes > 0
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(ColumnGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The empty leading column is the space that InnerShellCountCell reclaims for its wider
        // content.
        Spacer(Modifier.width(CheckboxColumnWidth))
        // Each commit lambda is remembered and keyed on state and index, so its identity stays the
        // same across recompositions until either key changes.
        InnerShellCountCell(
            count = layer.innerShellCount,
            modifier = Modifier.weight(LayerColumnWeight),
            onCommit = remember(state, index) {
                { newCount -> innerShellRowCount(state, index, newCount) }
            },
        )
        DoubleCell(
            value = layer.innerShellSettings.speedMmPerSec,
            minValue = MIN_SPEED_MM_PER_SEC,
            enabled = burningFieldsEnabled,
            modifier = Modifier.weight(SpeedColumnWeight),
            visible = burningFieldsEnabled,
            onCommit = remember(state, index) {
                { newSpeed -> innerShellRowSpeed(state, index, newSpeed) }
            },
        )
        IntCell(
            value = layer.innerShellSettings.passes,
            minValue = 0,
            enabled = fieldsEnabled,
            modifier = Modifier.weight(PassesColumnWeight),
            visible = fieldsEnabled,
            onCommit = remember(state, index) {
                { newPasses -> innerShellRowPasses(state, index, newPasses) }
            },
        )
        IntCell(
            value = layer.innerShellSettings.powerPercent,
            minValue = MIN_POWER_PERCENT,
            enabled = burningFieldsEnabled,
            modifier = Modifier.weight(PowerColumnWeight),
            maxValue = MAX_POWER_PERCENT,
            visible = burningFieldsEnabled,
            onCommit = remember(state, index) {
                { newPower -> innerShellRowPower(state, index, newPower) }
            },
        )
    }
}

@Composable
private fun InnerShellCountCell(
    count: Int,
    modifier: Modifier,
    onCommit: (Int) -> Unit,
) {
    // With the current constants this comes to 28 + 4 = 32 dp.
    val reclaimed = CheckboxColumnWidth + ColumnGap
    Row(
        modifier = modifier
            // Widen the cell by the checkbox column and its gap.
            .layout(
                remember<MeasureScope.(Measurable, Constraints) -> MeasureResult> {
                    { measurable, constraints ->
                        val maxWidth = if (constraints.hasBoundedWidth) {
                            // Only a bounded width is widened. For example, a 140 dp weight slot
                            // lets the content measure up to 172 dp worth of pixels.
                            constraints.maxWidth + reclaimed.roundToPx()
                        } else {
                            // An unbounded maxWidth is Constraints.Infinity, so adding to it would
                            // overflow; it is passed through unchanged.
                            constraints.maxWidth
                        }
                        val placeable = measurable.measure(
                            constraints.copy(maxWidth = maxWidth),
                        )
                        // The cell reports the content's own measured size and places it at the
                        // origin; the content is not shifted sideways.
                        layout(placeable.width, placeable.height) { placeable.placeRelative(0, 0) }
                    }
                },
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Inner", maxLines = 1)
        Spacer(Modifier.width(4.dp))
        // This clamp allows 0, unlike ShellCountCell's 1..999. At 0 the row's other fields hide.
        DenseIntField(
            value = count,
            onCommit = onCommit,
            modifier = Modifier.width(40.dp),
            validate = remember { { value: Int -> value.coerceAtLeast(0) } },
        )
        Spacer(Modifier.width(4.dp))
        Text("shells", maxLines = 1)
    }
}

@Composable
private fun LayerNameCell(
    name: String,
    color: Argb,
    modifier: Modifier,
) {
    // One theme-adjusted swatch drives both the background and the text color, so contrast is
    // computed against the color actually drawn.
    val swatch = color.forDisplay(isSystemInDarkTheme())
    Box(
        modifier = modifier
            .background(swatch.toComposeColor(), MaterialTheme.shapes.small)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // maxLines = 1 keeps long layer names from growing the row height.
        Text(text = name, color = swatch.legibleContentColor(), maxLines = 1)
    }
}

@Composable
private fun FillDirectionGlyphCell(
    direction: FillDirection,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The whole cell is the click target, not just the glyph.
    Box(
        modifier = modifier.clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(direction.glyph(), fontSize = 18.sp)
    }
}

@Composable
private fun ShellCountCell(
    count: Int,
    modifier: Modifier,
    onCommit: (Int) -> Unit,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // The last argument adjusts the typed value before it is committed.
        DenseIntField(count, onCommit, Modifier.width(40.dp), validate = { it.coerceIn(1, 999) })
        Spacer(Modifier.width(4.dp))
        Text("shells", maxLines = 1)
    }
}

/**
 * Compact numeric cell for the power settings rows. [visible] fades the cell in or out; a hidden
 * cell keeps its place in the row.
 */
@Composable
private fun DoubleCell(
    value: Double,
    minValue: Double,
    enabled: Boolean,
    modifier: Modifier,
    visible: Boolean = true,
    onCommit: (Double) -> Unit,
) {
    // Only alpha changes. A hidden cell keeps its weight and layout slot, so the other columns
    // never shift.
    val alpha = cellAlpha(visible)
    DenseNumberField(
        value = value,
        onCommit = onCommit,
        modifier = modifier.alpha(alpha),
        enabled = enabled,
        false,
        format = remember { ::formatSpeed },
        validate = remember(minValue) { { v -> clampedAtLeast(minValue, v) } },
    )
}

@Composable
private fun IntCell(
    value: Int,
    minValue: Int,
    enabled: Boolean,
    modifier: Modifier,
    maxValue: Int = Int.MAX_VALUE,
    visible: Boolean = true,
    onCommit: (Int) -> Unit,
) {
    // Same fade as DoubleCell. Callers pass the same flag for visible and enabled, so a faded cell
    // is also disabled.
    val alpha = cellAlpha(visible)
    DenseIntField(
        value = value,
        onCommit = onCommit,
        modifier = modifier.alpha(alpha),
        enabled = enabled,
        false,
        validate = remember(minValue, maxValue) { { v -> clampedInt(minValue, maxValue, v) } },
    )
}

@Composable
private fun cellAlpha(visible: Boolean): Float {
    // The animation starts at the target value on first composition. Later flips of visible
    // animate between 1 and 0 over 150 ms.
    return animateFloatAsState(if (visible) 1f else 0f, tween(CELL_FADE_DURATION_MS)).value
}

private fun FillDirection.glyph(): String =
    when (this) {
        FillDirection.HORIZONTAL -> "▤"
        FillDirection.VERTICAL -> "▥"
        FillDirection.DIAGONAL_FORWARD -> "▨"
        FillDirection.DIAGONAL_BACKWARD -> "▧"
    }

private fun FillDirection.next(): FillDirection {
    // indexOf returns -1 for a value not in the list, and (−1 + 1) % 4 = 0 yields HORIZONTAL. For
    // a listed value, DIAGONAL_BACKWARD at index 3 gives 4 % 4 = 0, which wraps to HORIZONTAL.
    val index = FILL_DIRECTION_CYCLE.indexOf(this)
    return FILL_DIRECTION_CYCLE[(index + 1) % FILL_DIRECTION_CYCLE.size]
}

/**
 * Channels are divided by 255, so 255 maps to 1f and 128 to about 0.502f. No alpha argument is
 * passed, so the resulting Color is opaque.
 */
private fun Argb.toComposeColor(): Color =
    Color(
        red = r / 255f,
        green = g / 255f,
        blue = b / 255f,
    )

/**
 * Black or white — whichever reads best against [this] color. Perceived luminance uses the BT.601
 * weights, with a cutoff of 0.6.
 */
private fun Argb.legibleContentColor(): Color {
    // For example, yellow (255, 255, 0) gives 0.886 and gets black text. Red (255, 0, 0) gives
    // 0.299, and gray (128, 128, 128) gives 0.502; both get white text.
    val luminance =
        (0.299 * r + 0.587 * g + 0.114 * b) / 255.0
    return if (luminance > 0.6) Color.Black else Color.White
}

/**
 * Each outline setter copies outlineSettings with exactly one field replaced.
 */
private fun AppState.setSpeed(newValue: Double) = updateOutlineSettings { it.copy(speedMmPerSec = newValue) }

private fun AppState.setPasses(newValue: Int) = updateOutlineSettings { it.copy(passes = newValue) }

private fun AppState.setPower(newValue: Int) =
    updateOutlineSettings { it.copy(powerPercent = newValue) }

/**
 * With minValue 0.01, an input of 0.0 becomes 0.01 and 5.0 stays 5.0.
 */
private fun clampedAtLeast(minValue: Double, value: Double): Double = value.coerceAtLeast(minValue)

/**
 * With 1..100, an input of 0 becomes 1 and 150 becomes 100.
 */
private fun clampedInt(minValue: Int, maxValue: Int, value: Int): Int =
    value.coerceIn(minValue, maxValue)

@Composable
private fun AnimatedVisibilityScope.LayerTableEntry(layer: Layer, state: AppState, index: Int) {
    // LayerTable calls this only for FillLayer entries, so the cast matches there.
    layer as FillLayer
    Column {
        // An etch layer gets one row over the inner-shell fields; other fill layers get the shell
        // row and possibly the inner-shell row.
        if (layer.isEtchLayer) {
            EtchShellRow(state, index, layer)
        } else {
            ShellRow(state, index, layer)
            // Inner shell row only when the fill region has holes.
            val hasHoles = remember(layer.area) { fillAreaHasHoles(layer.area) }
            // The hole test is remembered and keyed on layer.area, so fillAreaHasHoles runs again
            // only when the area changes.
            if (hasHoles) InnerShellRow(state, index, layer)
        }
    }
}

/**
 * The outcome depends on the enabled flag currently stored in state, since checked is not passed
 * on.
 */
private fun onLineLayerToggled(state: AppState, index: Int, checked: Boolean) {
    state.toggleLayerEnabled(index)
}

private fun onLineSpeedChanged(state: AppState, index: Int, newSpeed: Double) {
    // The cast assumes the index still refers to a LineLayer; only LineLayerRow routes edits here.
    state.updateLayer(index) { l ->
        (l as LineLayer).copy(settings = l.settings.copy(speedMmPerSec = newSpeed))
    }
}

private fun onLinePassesChanged(state: AppState, index: Int, newPasses: Int) {
    state.updateLayer(index) { l ->
        (l as LineLayer).copy(settings = l.settings.copy(passes = newPasses))
    }
}

private fun onLinePowerChanged(state: AppState, index: Int, newPower: Int) {
    state.updateLayer(index) { l ->
        (l as LineLayer).copy(settings = l.settings.copy(powerPercent = newPower))
    }
}

/**
 * Works the same way as the line-layer toggle, through toggleLayerEnabled(index).
 */
private fun onFillLayerToggled(state: AppState, index: Int, checked: Boolean) {
    state.toggleLayerEnabled(index)
}

private fun onFillSpeedChanged(state: AppState, index: Int, newSpeed: Double) {
    // Only settings.speedMmPerSec changes; the shell and inner-shell settings carry over.
    state.updateLayer(index) { l ->
        (l as FillLayer).copy(settings = l.settings.copy(speedMmPerSec = newSpeed))
    }
}

private fun onFillPassesChanged(state: AppState, index: Int, newPasses: Int) {
    // Setting passes to 0 hides this layer's speed and power cells in FillLayerRow.
    state.updateLayer(index) { l ->
        (l as FillLayer).copy(settings = l.settings.copy(passes = newPasses))
    }
}

private fun onFillPowerChanged(state: AppState, index: Int, newPower: Int) {
    state.updateLayer(index) { l ->
        (l as FillLayer).copy(settings = l.settings.copy(powerPercent = newPower))
    }
}

/**
 * The shell row's glyph advances fillDirection by one step of FILL_DIRECTION_CYCLE.
 */
private fun advanceShellDirection(layer: Layer): Layer =
    (layer as FillLayer).copy(fillDirection = layer.fillDirection.next())

private fun onShellCountChanged(state: AppState, index: Int, newCount: Int) {
    state.updateLayer(index) { l ->
        (l as FillLayer).copy(shellCount = newCount)
    }
}

private fun onShellSpeedChanged(state: AppState, index: Int, newSpeed: Double) {
    // Unlike the count handler in ShellRow, these shell setters change one field and leave the
    // count and the other settings alone.
    state.updateLayer(index) { l ->
        (l as FillLayer).copy(shellSettings = l.shellSettings.copy(speedMmPerSec = newSpeed))
    }
}

private fun onShellPassesChanged(state: AppState, index: Int, newPasses: Int) {
    // Passes set to 0 here hides the shell speed and power cells, while the count stays.
    state.updateLayer(index) { l ->
        (l as FillLayer).copy(shellSettings = l.shellSettings.copy(passes = newPasses))
    }
}

private fun onShellPowerChanged(state: AppState, index: Int, newPower: Int) {
    // The value arrives already clamped into 1..100 by IntCell.
    state.updateLayer(index) { l ->
        (l as FillLayer).copy(shellSettings = l.shellSettings.copy(powerPercent = newPower))
    }
}

/**
 * This writes the same fillDirection field as advanceShellDirection, so both glyphs always show
 * one shared direction.
 */
private fun advanceEtchDirection(layer: Layer): Layer =
    (layer as FillLayer).copy(fillDirection = layer.fillDirection.next())

/**
 * The etch count is written to innerShellCount.
 */
private fun onEtchCountChanged(state: AppState, index: Int, newCount: Int) {
    state.updateLayer(index) { l ->
        (l as FillLayer).copy(innerShellCount = newCount)
    }
}

private fun onInnerSpeedChanged(state: AppState, index: Int, newSpeed: Double) {
    state.updateLayer(index) { l ->
        (l as FillLayer).copy(innerShellSettings = l.innerShellSettings.copy(speedMmPerSec = newSpeed))
    }
}

private fun onInnerPassesChanged(state: AppState, index: Int, newPasses: Int) {
    state.updateLayer(index) { l ->
        (l as FillLayer).copy(innerShellSettings = l.innerShellSettings.copy(passes = newPasses))
    }
}

private fun onInnerPowerChanged(state: AppState, index: Int, newPower: Int) {
    state.updateLayer(index) { l ->
        (l as FillLayer).copy(innerShellSettings = l.innerShellSettings.copy(powerPercent = newPower))
    }
}
