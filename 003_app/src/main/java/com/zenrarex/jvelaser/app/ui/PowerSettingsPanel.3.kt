package com.zenrarex.jvelaser.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.LineLayer

@Composable
private fun LayerTable(state: AppState, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TableHeaderRow()

        // Each layer's divider is drawn above its row, so the header is separated from the first
        // layer and no divider follows the last. With no layers, only the header shows.
        state.layers.forEachIndexed { index, layer ->

            HorizontalDivider()

            when (layer) {
                is LineLayer -> LineLayerRow(state, index, layer)
                is FillLayer -> {
                    FillLayerRow(state, index, layer)
                    // The extra rows exist only while shells are enabled, so turning shells off
                    // removes them at once; only a change to layer.enabled is animated.
                    if (layer.shellsEnabled) {
                        // Extra rows slide in and out as the layer is enabled or disabled.
                        AnimatedVisibility(
                            visible = layer.enabled,
                            enter = expandVertically(animationSpec = tween(150)) +
                                    fadeIn(animationSpec = tween(150)),
                            exit = shrinkVertically(animationSpec = tween(150)) +
                                    fadeOut(animationSpec = tween(150)),
                        ) {
                            layerTableContent(layer, state, index, this)
                        }
                    }
                }
            }
        }

    }
}

// ---------- Table header row ----------

private val CheckboxColumnWidth = 0.dp
private val ColumnGap = 0.dp

@Composable
private fun TableHeaderRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(ColumnGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Reserves the checkbox column's width so the header cells start after it.
        Spacer(Modifier.width(CheckboxColumnWidth))
        // The weights 7:6:4:5 total 22, so Layer gets 7/22 of the width left after the spacer and
        // gaps.
        HeaderCell("Layer", Modifier.weight(7f))
        HeaderCell("Speed", Modifier.weight(6f), unit = "mm/s")
        HeaderCell("Passes", Modifier.weight(4f))
        HeaderCell("Power", Modifier.weight(5f), unit = "%")
    }
}
