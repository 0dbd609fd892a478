/*
 * Deactivation outcome: either a singleton success, or a failure carrying a message.
 */
package com.zenrarex.jvelaser.app.licensing

sealed interface DeactivateOutcome {
    data object Success : DeactivateOutcome
    data class Failure(val message: String) : DeactivateOutcome
}
