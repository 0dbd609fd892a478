/*
 * Provides compact Compose text inputs: a styled wrapper around BasicTextField, plus integer and
 * decimal fields built on top of it. The numeric fields keep their own text buffer and parse every
 * edit. Only parseable edits go through validate to onCommit. Focus, tracked with onFocusChanged,
 * decides when the buffer is overwritten from the incoming value: only while the field is
 * unfocused, so typing is never reformatted mid-edit.
 */
package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * Campo de texto compacto sobre BasicTextField, con fondo y borde redondeados y sin
 * etiquetas propias. Se atenúa cuando está deshabilitado y `dimWhenDisabled` es true.
 */
@Composable
fun DenseTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    dimWhenDisabled: Boolean = true,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    textStyle: TextStyle = LocalTextStyle.current
) {
    val colors = MaterialTheme.colorScheme
    // Remembered so the same interaction source survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    // Dimming needs both conditions; a disabled field with dimWhenDisabled false keeps
    // full-strength colours.
    val dim = !enabled && dimWhenDisabled

    // When dimmed, the text uses onSurface at 0.38 alpha; otherwise it uses plain onSurface.
    val finalStyle = textStyle.copy(
        color = if (dim) colors.onSurface.copy(alpha = 0.38f) else colors.onSurface
    )
    val brush = SolidColor(colors.primary)
    // When dimmed, the background is surfaceVariant at half alpha.
    val background = if (dim) colors.surfaceVariant.copy(alpha = 0.5f) else colors.surfaceVariant

    // Modifier order matters: background and border are drawn first, and padding comes last, so
    // the text sits 6dp and 4dp inside the rounded box.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .background(background, RoundedCornerShape(4.dp))
            .border(1.dp, colors.outlineVariant, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 4.dp),
        enabled = enabled,
        readOnly = false,
        textStyle = finalStyle,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        interactionSource = interactionSource,
        cursorBrush = brush
    )
}

/**
 * Variante numérica con buffer de texto interno. Cada texto que se puede leer como
 * número se pasa por `validate` y se envía a `onCommit`; el texto escrito no se
 * reformatea mientras el campo tiene el foco.
 *
 * Sin foco, el texto se resincroniza con `value` formateado.
 */
@Composable
fun DenseNumberField(
    value: Double,
    onCommit: (Double) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    dimWhenDisabled: Boolean = true,
    format: (Double) -> String = { "%.2f".format(it) },
    validate: (Double) -> Double = { it },
    textStyle: TextStyle = LocalTextStyle.current
) {
    // Set from format(value) only on first composition; later syncing is done by the effect below.
    var text by remember { mutableStateOf(format(value)) }
    var focused by remember { mutableStateOf(false) }

    // Runs again whenever value or focus changes, but rewrites the text only while unfocused. For
    // example, typing "3.456" commits 3.456; when focus leaves, the text becomes "3.46" with the
    // default format.
    LaunchedEffect(value, focused) { if (!focused) text = format(value) }

    // The buffer always takes the raw text, so inputs like "" or "-" stay visible. They parse to
    // null and commit nothing.
    val onTextChange: (String) -> Unit = { newText: String ->
        text = newText
        newText.toDoubleOrNull()?.let { onCommit(validate(it)) }
    }

    DenseTextField(
        value = text,
        onValueChange = onTextChange,
        modifier = modifier.onFocusChanged { focused = it.isFocused },
        enabled = enabled,
        dimWhenDisabled = dimWhenDisabled,
        textStyle = textStyle
    )
}

/** Entero con buffer interno; validación y commit se comportan igual que DenseNumberField. */
@Composable
fun DenseIntField(
    value: Int,
    onCommit: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    dimWhenDisabled: Boolean = true,
    validate: (Int) -> Int = { it },
    textStyle: TextStyle = LocalTextStyle.current
) {
    // Same buffering as the decimal field, using toString instead of a format function.
    var text by remember { mutableStateOf(value.toString()) }
    var focused by remember { mutableStateOf(false) }

    LaunchedEffect(value, focused) { if (!focused) text = value.toString() }

    // toIntOrNull returns null for text such as "12a" or values beyond the Int range, so those
    // edits are shown but not committed.
    val onTextChange: (String) -> Unit = { newText: String ->
        text = newText
        newText.toIntOrNull()?.let { onCommit(validate(it)) }
    }

    DenseTextField(
        value = text,
        onValueChange = onTextChange,
        modifier = modifier.onFocusChanged { focused = it.isFocused },
        enabled = enabled,
        dimWhenDisabled = dimWhenDisabled,
        textStyle = textStyle
    )
}
