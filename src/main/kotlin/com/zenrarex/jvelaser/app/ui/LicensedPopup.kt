/*
 * Shows the current license key and lets the user release it from this computer through the
 * license manager's suspending deactivate. A deactivating flag disables the button during the
 * call. Success closes the dialog, while a failure keeps it open and shows the returned message in
 * the error color.
 */
package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import com.zenrarex.jvelaser.app.licensing.DeactivateOutcome
import kotlinx.coroutines.launch

/**
 * Shows the active license key and deactivates it on this computer through
 * [AppState.licenseManager]; a failure shows its message here.
 */
@Composable
fun LicensedPopup(state: AppState, onDismiss: () -> Unit) {
    // Holds the last failure message. It is not cleared when a retry starts, so it stays until it
    // is replaced or the dialog closes.
    var message by remember { mutableStateOf<String?>(null) }
    var deactivating by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Licensed") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Shows "-" when the manager holds no key, and deactivate then fails with its own
                // "Not currently licensed." message.
                Text("License key: ${state.licenseManager.licenseKey ?: "-"}")
                Text("Deactivate to move the license to another computer.")
                message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(
                enabled = !deactivating,
                onClick = {
                    deactivating = true
                    scope.launch {
                        when (val outcome = state.licenseManager.deactivate()) {
                            DeactivateOutcome.Success -> onDismiss()
                            is DeactivateOutcome.Failure -> message = outcome.message
                        }
                        // The flag is reset after either outcome, so a failed attempt can be
                        // retried.
                        deactivating = false
                    }
                },
            ) { Text("Deactivate") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
