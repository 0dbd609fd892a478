/*
 * Four outcomes of an Apple IAP call, where only Error carries a message.
 */
package com.zenrarex.jvelaser.app.licensing

/** Esito di un'operazione Apple IAP. */
sealed interface AppleIapResult {
    data object Purchased : AppleIapResult
    data object NotPurchased : AppleIapResult
    data object Cancelled : AppleIapResult
    data class Error(val message: String) : AppleIapResult
}
