/*
 * Draws the app footer as one row. On the left is a "Licensed" button when the app state shows a
 * purchase made outside the macOS App Store channel, and an empty placeholder otherwise. On the
 * right is a right-aligned text block with a clickable attributions link, followed by an image.
 * Clicks go out through the two callbacks, which default to no-ops, so the footer keeps no state
 * of its own and reads only purchased and distributionChannel from AppState.
 */
package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.app.licensing.DistributionChannel

@Composable
fun FooterPanel(
    state: AppState,
    modifier: Modifier = Modifier,
    onLicensedClick: () -> Unit = {},
    onAttributionsClick: () -> Unit = {}
) {
    // IntrinsicSize.Min sets the row height to its children's minimum intrinsic height, so the
    // image below fills the height of the text column instead of growing to its own pixel size.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A purchase made through the macOS App Store channel never shows the button, even when
        // purchased is true.
        if (state.purchased && state.distributionChannel != DistributionChannel.MACOS_APP_STORE) {
            OutlinedButton(
                onClick = onLicensedClick,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.primary
                ),
                contentPadding = CompactButtonPadding
            ) {
                Text(
                    text = "Licensed",
                )
            }
        } else {
            // The empty Spacer keeps two children in the row, so SpaceBetween still pushes the
            // text and image group to the end edge.
            Spacer(Modifier)
        }
        Row (
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column (
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                Text("Acmesoft © Jordan Sample")
                Text("Thank you for your support!")
                // Only this line reacts to clicks; the underline marks it as a link.
                Text(
                    "Attributions",
                    modifier = Modifier.clickable(onClick = onAttributionsClick),
                    textDecoration = TextDecoration.Underline,
                )
            }
            Spacer(Modifier.width(8.dp))
            // A null contentDescription marks the image as decorative, so accessibility services
            // skip it.
            Image(
                painter = painterResource("hippo.png"),
                contentDescription = null,
                modifier = Modifier.fillMaxHeight(),
                contentScale = ContentScale.FillHeight
            )
        }
    }
}
