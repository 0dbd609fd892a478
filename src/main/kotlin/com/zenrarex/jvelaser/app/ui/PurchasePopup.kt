/*
 * Provides two dialogs: one for entering a licence key and one for thanking the user once the full
 * version is unlocked. The key is typed into local state, and Activate launches a coroutine that
 * calls state.licenseManager.activate. A failure keeps the key dialog open and shows the outcome's
 * message. A success closes it through onDismiss and then sets state.showPurchaseSuccessPopup.
 * FREE_VERSION_LIMITS is the shared text that states the free limits.
 */
package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.app.FREE_VERSION_CUTOFF_MM
import com.zenrarex.jvelaser.app.licensing.ActivateOutcome
import kotlinx.coroutines.launch

/** What the free version is limited to, as the purchase popups state it. */
internal val FREE_VERSION_LIMITS = "The free version engraves up to ${FREE_VERSION_CUTOFF_MM.width} x " +
    "${FREE_VERSION_CUTOFF_MM.height} mm with a focus point of at least 0.1 mm."

/**
 * Licence key entry. Activate goes through [AppState.licenseManager]; a failure shows its
 * message here, a success closes the popup and opens [PurchaseSuccessPopup].
 */
@Composable
fun PurchasePopup(state: AppState, onDismiss: () -> Unit) {
    // These values survive recomposition but start over each time the popup leaves composition and
    // is opened again.
    var key by remember { mutableStateOf("") }
    // Null means no error line is drawn. Only a failure sets this, so the last error stays visible
    // while the user edits the key.
    var message by remember { mutableStateOf<String?>(null) }
    // While true, Activate is disabled, so repeated clicks cannot start overlapping activations.
    var activating by remember { mutableStateOf(false) }
    // Runs on the UI thread, where LicenseManager.activate writes its state.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Full version") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("$FREE_VERSION_LIMITS Enter your license key to unlock larger jobs and finer focus points.")
                Text("License key")
                DenseTextField(value = key, onValueChange = { key = it }, modifier = Modifier.fillMaxWidth())
                message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(
                enabled = !activating,
                onClick = {
                    activating = true
                    scope.launch {
                        // The key is passed exactly as typed.
                        when (val outcome = state.licenseManager.activate(key)) {
                            ActivateOutcome.Success -> {
                                // The key dialog is closed through the caller before the flag for
                                // PurchaseSuccessPopup is raised.
                                onDismiss()
                                state.showPurchaseSuccessPopup = true
                            }
                            is ActivateOutcome.Failure -> message = outcome.message
                        }
                        // The flag is cleared after both outcomes, so after a failure the key can
                        // be corrected and Activate pressed again.
                        activating = false
                    }
                },
            ) { Text("Activate") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Thanks the user once a purchase or activation has gone through. */
@Composable
fun PurchaseSuccessPopup(onDismiss: () -> Unit) {
    // OK and dismissing outside the dialog both call the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Thank you!") },
        text = { Text("The full version is unlocked: no size limit and focus points down to 0.004 mm.") },
        confirmButton = { Button(onClick = onDismiss) { Text("OK") } },
    )
}
