/*
 * Collects how a board outline should be added to an opened Gerber copper layer and returns the
 * answer as a BoardLayoutChoice. Three remembered values drive the dialog: the selected option, an
 * offset in millimetres and the text of a chosen mechanical file. They reset when the dialog
 * leaves composition. OK turns the selected option into a choice for onResolve, which does not
 * close the dialog by itself, while Cancel and outside dismissal call onDismiss.
 */
package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrarex.jvelaser.io.gerber.BoardLayoutChoice
import com.zenrarex.jvelaser.io.gerber.DEFAULT_BOARD_OFFSET_MM

/**
 * This selector exists only inside the dialog. On OK, each value maps to one BoardLayoutChoice
 * case.
 */
private enum class BoardLayoutOption { NONE, COPPER_OFFSET, MECHANICAL_FILE }

/**
 * Asks how to lay out the board around a freshly opened Gerber copper layer: no board, an outline
 * at an offset from the copper, or the outline of a mechanical Gerber file chosen through
 * [onChooseFile] (which returns the file's text, or null when the picker is cancelled).
 */
@Composable
fun GerberBoardLayoutDialog(
    onChooseFile: () -> String?,
    onResolve: (BoardLayoutChoice) -> Unit,
    onDismiss: () -> Unit,
) {
    var option by remember { mutableStateOf(BoardLayoutOption.NONE) }
    // The offset is kept while another option is selected, so switching back to the offset option
    // restores the last entry.
    var offsetMm by remember { mutableStateOf(DEFAULT_BOARD_OFFSET_MM) }
    // This stays null until the picker returns text, and a cancelled pick never clears a file
    // chosen earlier.
    var mechanicalContent by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Board layout") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OptionRow("Copper only", option == BoardLayoutOption.NONE) { option = BoardLayoutOption.NONE }
                OptionRow("Board outline at an offset from the copper", option == BoardLayoutOption.COPPER_OFFSET) {
                    option = BoardLayoutOption.COPPER_OFFSET
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Offset:")
                    // The field is editable only while the offset option is selected. Negative
                    // entries are raised to zero, so -2 commits as 0.0.
                    DenseNumberField(
                        value = offsetMm,
                        onCommit = { offsetMm = it },
                        modifier = Modifier.width(72.dp),
                        enabled = option == BoardLayoutOption.COPPER_OFFSET,
                        validate = { it.coerceAtLeast(0.0) },
                    )
                    Text("mm")
                }
                OptionRow("Board outline from a mechanical Gerber file", option == BoardLayoutOption.MECHANICAL_FILE) {
                    option = BoardLayoutOption.MECHANICAL_FILE
                }
                // Choosing a file also selects the mechanical option, so one click both picks the
                // file and selects the option. A null result from a cancelled picker changes
                // nothing.
                OutlinedButton(
                    onClick = { onChooseFile()?.let { mechanicalContent = it; option = BoardLayoutOption.MECHANICAL_FILE } },
                    contentPadding = CompactButtonPadding,
                ) {
                    Text(if (mechanicalContent == null) "Choose file…" else "File chosen; choose another…")
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onResolve(
                        when (option) {
                            BoardLayoutOption.NONE -> BoardLayoutChoice.None
                            BoardLayoutOption.COPPER_OFFSET -> BoardLayoutChoice.FromCopperOffset(offsetMm)
                            // The !! holds because OK stays disabled while the mechanical option
                            // has no file.
                            BoardLayoutOption.MECHANICAL_FILE ->
                                BoardLayoutChoice.FromMechanicalGerberFile(mechanicalContent!!)
                        },
                    )
                },
                // The mechanical choice needs its file first.
                enabled = option != BoardLayoutOption.MECHANICAL_FILE || mechanicalContent != null,
            ) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Only the radio button reacts to clicks; the label beside it is plain text.
 */
@Composable
private fun OptionRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label)
    }
}
