/*
 * Outcome of a license activation: an instance id or a failure message.
 */
package com.zenrarex.jvelaser.app.licensing

sealed interface ActivateResult {
    data class Success(val instanceId: String) : ActivateResult
    data class Failure(val message: String) : ActivateResult
}
