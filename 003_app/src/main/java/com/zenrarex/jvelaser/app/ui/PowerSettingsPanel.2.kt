package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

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
        // The coerce lambda is rebuilt only when minValue changes, so other recompositions reuse
        // one instance. The formatter has no inputs, so it is remembered without keys.
        DenseNumberField(
            value,
            onCommit,
            Modifier.fillMaxWidth(),
            formatter = remember { ::formatDecimal },
            coerce = remember(minValue) { { it.coerceAtLeast(minValue) } },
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
        // coerceIn throws if minValue exceeds maxValue, so callers must keep minValue <= maxValue.
        // Keying remember on both bounds rebuilds the lambda whenever either one changes.
        DenseIntField(
            value,
            onCommit,
            Modifier.fillMaxWidth(),
            coerce = remember(minValue, maxValue) { { it.coerceIn(minValue, maxValue) } },
        )
    }
}
