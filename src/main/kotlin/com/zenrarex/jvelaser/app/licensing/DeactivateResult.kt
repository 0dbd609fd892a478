/*
 * Deactivation result: either a singleton success, or a failure holding a message.
 */
package com.zenrarex.jvelaser.app.licensing

sealed interface DeactivateResult {
    data object Success : DeactivateResult
    data class Failure(val message: String) : DeactivateResult
}
