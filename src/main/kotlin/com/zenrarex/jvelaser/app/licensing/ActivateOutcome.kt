/*
 * Result of a license activation: success, or failure with a message.
 */
package com.zenrarex.jvelaser.app.licensing

sealed interface ActivateOutcome {
    data object Success : ActivateOutcome

    data class Failure(val message: String) : ActivateOutcome
}
