/*
 * Validation response body that declares a single field, the boolean valid flag.
 */
package com.zenrarex.jvelaser.app.licensing

import kotlinx.serialization.Serializable

@Serializable
internal data class ValidateResponseBody(val valid: Boolean)
