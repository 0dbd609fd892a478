package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.model.FillDirection

/**
 * Lowest speed the outline Speed field accepts, so zero is excluded.
 */
private const val MIN_SPEED_MM_PER_SEC = 0.01
private const val MIN_POWER_PERCENT = 1
private const val MAX_POWER_PERCENT = 100
private val CheckboxColumnWidth = 28.dp
private const val LayerColumnWeight = 7f
private const val SpeedColumnWeight = 6f
private const val PassesColumnWeight = 4f
private const val PowerColumnWeight = 5f
private val ColumnGap = 4.dp
private const val CELL_FADE_DURATION_MS = 150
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
    // Outline mode replaces the layer table entirely; the two are never shown together.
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
    // Uses the default locale, so some locales show a comma separator ("30,0"). Rounds to one
    // decimal, so the minimum speed 0.01 displays as "0.0".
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
    // Without a unit the label is plain text, with no trailing space or empty parentheses.
    if (unit == null) return AnnotatedString(text)
    val unitColor = MaterialTheme.colorScheme.onSurfaceVariant
    return buildAnnotatedString {
        append(text)
        append(" ")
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
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        LabeledDoubleField(
            label = "Speed",
            value = state.outlineSettings.speedMmPerSec,
            minValue = MIN_SPEED_MM_PER_SEC,
            onCommit = { newValue -> state.updateOutlineSpeed(newValue) },
            modifier = Modifier.weight(1f),
            unit = "mm/s",
        )
        // Passes may be zero, while Power starts at 1.
        LabeledIntField(
            label = "Passes",
            value = state.outlineSettings.passes,
            minValue = 0,
            onCommit = { newValue -> state.updateOutlinePasses(newValue) },
            modifier = Modifier.weight(1f),
        )
        // Power is bounded on both ends, 1 to 100 percent. It is the only field here given a
        // maxValue.
        LabeledIntField(
            label = "Power",
            value = state.outlineSettings.powerPercent,
            minValue = MIN_POWER_PERCENT,
            onCommit = { newValue -> state.updateOutlinePower(newValue) },
            modifier = Modifier.weight(1f),
            maxValue = MAX_POWER_PERCENT,
            unit = "%",
        )
    }
}
