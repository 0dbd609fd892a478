package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrarex.jvelaser.model.FillDirection

@Composable
private fun FillDirectionGlyphCell(
    direction: FillDirection,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier.clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(glyph(direction), fontSize = 18.sp)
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
        DenseIntField(count, onCommit, Modifier.width(40.dp), sanitize = { it.coerceIn(1, 999) })
        Spacer(Modifier.width(4.dp))
        Text("shells", maxLines = 1)
    }
}
