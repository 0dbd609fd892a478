/*
 * Draws a one-row banner that states the free version's size limit, taken from
 * FREE_VERSION_CUTOFF_MM, beside a purchase button whose click is passed straight to the caller's
 * onBuyClick.
 */
package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrarex.jvelaser.app.FREE_VERSION_CUTOFF_MM

/**
 * Banner shown while the job is larger than the free version's cutoff: the G-code is clipped to
 * it until the full version is bought.
 */
@Composable
fun PurchaseFooter(
    onBuyClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so the background fills the bounds it sets and the
    // padding sits inside that background.
    Row(
        modifier = modifier
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight of 1 gives the text all the width the button leaves free, so a long message
        // wraps instead of pushing the button out of the row.
        Text(
            "The free version engraves up to ${FREE_VERSION_CUTOFF_MM.width} x ${FREE_VERSION_CUTOFF_MM.height} mm; " +
                "the parts outside the red rectangle are left out.",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
        // The button only reports the click; what buying means is up to onBuyClick.
        Button(onClick = onBuyClick, contentPadding = CompactButtonPadding) {
            Text("Buy full version")
        }
    }
}
