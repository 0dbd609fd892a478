/*
 * Offers the full version in a dialog. Buy and Restore each run a suspending call on the app's
 * in-app purchase manager through one shared launcher, which disables both buttons while a call is
 * running. A Purchased result closes the dialog and raises the purchase-success flag on the app
 * state. Any other result leaves the dialog open, with the manager's last error shown when there
 * is one.
 */
package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.app.licensing.AppleIapResult
import kotlinx.coroutines.launch

/**
 * The App Store build's purchase popup: Buy and Restore go through [AppState.appleIapManager],
 * whose last error is shown here; a purchase closes the popup and opens [PurchaseSuccessPopup].
 */
@Composable
fun AppleIapPurchasePopup(state: AppState, onDismiss: () -> Unit) {
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // busy is set before the launch, so both buttons disable on the same click and a second click
    // cannot start another call. The coroutine runs in the remembered scope, which Compose cancels
    // when the popup leaves composition.
    fun run(action: suspend () -> AppleIapResult) {
        busy = true
        scope.launch {
            // Only Purchased closes the popup, and it is dismissed before the success flag is set.
            // Other results keep the popup open so the user can try again.
            if (action() == AppleIapResult.Purchased) {
                onDismiss()
                state.showPurchaseSuccessPopup = true
            }
            busy = false
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Full version") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(FREE_VERSION_LIMITS)
                // Nothing is shown while lastError is null.
                state.appleIapManager.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(enabled = !busy, onClick = { run(state.appleIapManager::restore) }) { Text("Restore") }
                Button(enabled = !busy, onClick = { run(state.appleIapManager::purchase) }) { Text("Buy") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
