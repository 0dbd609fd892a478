/*
 * Renders the G-code settings section as a checkbox header that toggles state.gcodeConfigExpanded,
 * and a form that edits state.gcodeConfig. Every edit except focus size and Reset builds a new
 * config with copy from the value read at composition and assigns it back to state, so the config
 * is never changed in place. Text templates use four-line fields. Numeric fields hand back a
 * Double through onCommit and display it through formatFixed. Focus point size goes through
 * AppState's setter with a purchase check, and Reset is left entirely to state.resetGCodeConfig.
 */
package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.gcode.GCodeConfig

/**
 * Shows gcodeConfigExpanded as a checkbox in the section title style and writes each toggle
 * straight back to state. This function only flips the flag and does not show or hide the form
 * itself.
 */
@Composable
fun GCodeConfigHeader(state: AppState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        LabeledCheckbox(
            "Configure G-code",
            checked = state.gcodeConfigExpanded,
            textStyle = DesktopSectionTitleStyle,
            onCheckedChange = { state.gcodeConfigExpanded = it },
        )
    }
}

@Composable
fun GCodeConfigForm(state: AppState, modifier: Modifier = Modifier) {
    // Each callback below copies from this snapshot, so one edit replaces a single field and keeps
    // every other field as it was at composition.
    val config = state.gcodeConfig
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // All three fields in a row get weight 1f, so they split the row width equally after the
        // 8dp gaps.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            LabeledMultilineField("Head speed", config.headSpeedTemplate, { state.gcodeConfig = config.copy(headSpeedTemplate = it) }, Modifier.weight(1f))
            LabeledMultilineField("Laser on", config.laserOnTemplate, { state.gcodeConfig = config.copy(laserOnTemplate = it) }, Modifier.weight(1f))
            LabeledMultilineField("G-code prefix", config.prefix, { state.gcodeConfig = config.copy(prefix = it) }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            LabeledMultilineField("Move head", config.moveHeadTemplate, { state.gcodeConfig = config.copy(moveHeadTemplate = it) }, Modifier.weight(1f))
            LabeledMultilineField("Laser off", config.laserOffTemplate, { state.gcodeConfig = config.copy(laserOffTemplate = it) }, Modifier.weight(1f))
            LabeledMultilineField("G-code suffix", config.suffix, { state.gcodeConfig = config.copy(suffix = it) }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The decimals argument 1 is passed to formatFixed for display. The committed Double
            // is stored unchanged.
            LabeledNumericField("X offset (mm)", config.xOffsetMm, 1, { state.gcodeConfig = config.copy(xOffsetMm = it) }, Modifier.weight(1f))
            LabeledNumericField("Y offset (mm)", config.yOffsetMm, 1, { state.gcodeConfig = config.copy(yOffsetMm = it) }, Modifier.weight(1f))
            // The checkbox takes weight 1f like the two offset fields, so the three controls share
            // the row equally.
            LabeledCheckbox("Print from Center", config.printFromCenter, Modifier.weight(1f), onCheckedChange = { state.gcodeConfig = config.copy(printFromCenter = it) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Focus size is written through state.setFocusPointSizeMm rather than a config copy.
            // Values at or above state.minFocusPointSizeMm always apply. Lower values apply only
            // when purchased. Otherwise nothing is stored and the field keeps showing
            // config.focusPointSizeMm.
            LabeledNumericField("Focus point size (mm)", config.focusPointSizeMm, 3, { requested ->
                if (requested < state.minFocusPointSizeMm) {
                    if (state.purchased) {
                        // Below the physical minimum: warn, but apply the value anyway.
                        state.lastError = "The smallest physical focus point size is ${state.minFocusPointSizeMm}mm."
                        state.setFocusPointSizeMm(requested)
                    } else {
                        // Not purchased: offer the purchase instead of applying the value.
                        state.showPurchasePopup = true
                    }
                } else {
                    state.setFocusPointSizeMm(requested)
                }
            }, Modifier.weight(1f))
            // This uses the same copy pattern as the offsets, with one displayed decimal.
            LabeledNumericField("Idle travel speed (mm/s)", config.idleTravelSpeedMmPerSec, 1, { state.gcodeConfig = config.copy(idleTravelSpeedMmPerSec = it) }, Modifier.weight(1f))
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // The method reference gives the whole reset to AppState, and the form picks up the
            // new gcodeConfig on its next composition.
            Button(onClick = state::resetGCodeConfig, contentPadding = CompactButtonPadding) {
                Text("Reset")
            }
        }
    }
}

/**
 * Puts the label above a text field that fills the given width. Because minLines equals maxLines,
 * the field always shows exactly four lines.
 */
@Composable
private fun LabeledMultilineField(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label)
        DenseTextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(), singleLine = false, minLines = 4, maxLines = 4)
    }
}

/**
 * Puts the label above a number field. onValueChange is wired to onCommit, and decimals is the
 * digit count passed to formatFixed.
 */
@Composable
private fun LabeledNumericField(label: String, value: Double, decimals: Int, onValueChange: (Double) -> Unit, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label)
        DenseNumberField(value = value, onCommit = onValueChange, modifier = Modifier.fillMaxWidth(), format = { formatFixed(it, decimals) })
    }
}
