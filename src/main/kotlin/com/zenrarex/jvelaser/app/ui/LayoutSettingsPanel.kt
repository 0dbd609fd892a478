/*
 * Builds the layout settings panel: two action buttons, the loaded shape's original size, scale
 * and print-size inputs, three option checkboxes and a one-line status readout. Every value is
 * read from the shared AppState, and edits are written back to it. Numeric edits go through
 * PositiveNumericField, which drops zero and negative values before calling an AppState update
 * method or property setter. The status readout turns PrintStatus into either a fixed message or a
 * trimmed hours/minutes/seconds estimate via formatBurningTime.
 */
package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.app.PrintStatus
import kotlin.math.roundToLong

/**
 * The two callbacks are only forwarded to the buttons, so opening a file and generating output are
 * handled by the caller, not by this panel.
 */
@Composable
fun LayoutSettingsPanel(
    state: AppState,
    onOpenFile: () -> Unit,
    onGenerateGCode: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = onOpenFile,
                modifier = Modifier.weight(1f),
                contentPadding = CompactButtonPadding,
            ) {
                Text("Open File")
            }
            Button(
                onClick = onGenerateGCode,
                modifier = Modifier.weight(1f),
                contentPadding = CompactButtonPadding,
            ) {
                Text("Save to GRBL")
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Original shape size:")
            // Both dimensions use two decimals through formatFixed, so they follow the default
            // locale's decimal separator.
            Text(formatFixed(state.originalSizeMm.width, 2))
            Text("mm x")
            Text(formatFixed(state.originalSizeMm.height, 2))
            Text("mm")
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Scale shape by:")
            // Scale edits go through AppState update methods, while the print-size fields below
            // assign the properties directly.
            PositiveNumericField(
                value = state.scaleXPercent,
                decimals = 2,
                onValueChange = state::updateScaleXPercent,
                modifier = Modifier.weight(1f),
            )
            Text("% x")
            PositiveNumericField(
                value = state.scaleYPercent,
                decimals = 2,
                onValueChange = state::updateScaleYPercent,
                modifier = Modifier.weight(1f),
            )
            Text("%")
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Print at size:")
            PositiveNumericField(
                value = state.printWidthMm,
                decimals = 2,
                onValueChange = { state.printWidthMm = it },
                modifier = Modifier.weight(1f),
            )
            Text("mm x")
            PositiveNumericField(
                value = state.printHeightMm,
                decimals = 2,
                onValueChange = { state.printHeightMm = it },
                modifier = Modifier.weight(1f),
            )
            Text("mm")
        }

        // FlowRow wraps the checkboxes onto further lines when the panel is too narrow to fit all
        // three side by side.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            LabeledCheckbox(
                label = "Show Lines",
                checked = state.showLines,
                onCheckedChange = { state.showLines = it },
            )
            LabeledCheckbox(
                label = "Mirror Output",
                checked = state.mirror,
                onCheckedChange = state::updateMirror,
            )
            LabeledCheckbox(
                label = "Outline Only",
                checked = state.outlineOnly,
                onCheckedChange = state::updateOutlineOnly,
            )
        }

        HorizontalDivider()

        // The status sits below the divider and is redrawn whenever state.status changes.
        StatusLine(status = state.status)
    }
}

@Composable
private fun StatusLine(status: PrintStatus) {
    // The text style's line height is in sp, so it is converted to dp with the current density to
    // size the Box.
    val lineHeight = with(LocalDensity.current) { LocalTextStyle.current.lineHeight.toDp() }
    // A fixed one-line height keeps the panel the same size whichever status branch is shown.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(lineHeight),
        contentAlignment = Alignment.Center,
    ) {
        when (status) {
            is PrintStatus.NothingToPrint ->
                Text(
                    "Nothing to print",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
            is PrintStatus.Estimated ->
                Text(
                    formatBurningTime(status.seconds),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
        }
    }
}

// Shows only the units between the first and last non-zero one; all-zero yields "0s".
private fun formatBurningTime(totalSeconds: Double): String {
    // Rounds to whole seconds and clamps negatives to zero: 59.6 becomes 60, shown as "1m", and
    // -3.0 becomes 0, shown as "0s".
    val total = totalSeconds.roundToLong().coerceAtLeast(0L)
    val units = listOf(
        total / 3600 to "h",
        (total % 3600) / 60 to "m",
        total % 60 to "s",
    )
    // For 3605 seconds the units are 1h, 0m, 5s: the first non-zero is index 0 and the last is
    // index 2, giving "1h 0m 5s". For 3600 both indices are 0, giving just "1h".
    val firstNonZeroIndex = units.indexOfFirst { it.first != 0L }.takeIf { it != -1 } ?: units.lastIndex
    val lastNonZeroIndex = units.indexOfLast { it.first != 0L }.takeIf { it != -1 } ?: units.lastIndex
    val start = minOf(firstNonZeroIndex, lastNonZeroIndex)
    val end = maxOf(firstNonZeroIndex, lastNonZeroIndex)
    // Zeros between the outer non-zero units are kept, so the units shown always form one
    // contiguous run.
    val visible = units.subList(start, end + 1).joinToString(" ") { "${it.first}${it.second}" }
    return "Estimated burning time: $visible"
}

fun formatFixed(value: Double, decimals: Int): String {
    // Builds a pattern such as "%.2f" and formats with the default locale, so the separator may be
    // a comma.
    return "%.${decimals}f".format(value)
}

@Composable
fun LabeledCheckbox(
    label: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Making the whole row toggleable with Role.Checkbox lets a click on the label flip the value
    // and reports the row to accessibility services as a single checkbox.
    Row(
        modifier = modifier.toggleable(
            value = checked,
            role = Role.Checkbox,
            onValueChange = onCheckedChange,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The whole row handles toggling, so the checkbox itself is display-only.
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label, style = textStyle)
    }
}

@Composable
fun PositiveNumericField(
    value: Double,
    decimals: Int,
    onValueChange: (Double) -> Unit,
    modifier: Modifier = Modifier.width(72.dp),
) {
    // Non-positive input is ignored.
    val guardedOnValueChange: (Double) -> Unit = remember(onValueChange) {
        { newValue ->
            if (newValue > 0.0) {
                // NaN also fails the comparison, so it is dropped like zero and negatives.
                // Positive values pass even when they equal the current value.
                onValueChange(newValue)
            }
        }
    }
    // The format lambda is remembered per decimals value, so the same function instance is reused
    // across recompositions until the precision changes.
    DenseNumberField(
        value = value,
        onCommit = guardedOnValueChange,
        modifier = modifier,
        format = remember(decimals) {
            { currentValue: Double -> formatFixed(currentValue, decimals) }
        },
    )
}
