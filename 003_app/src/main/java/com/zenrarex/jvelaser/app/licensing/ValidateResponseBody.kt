package com.zenrarex.jvelaser.app.licensing

import kotlinx.serialization.Serializable

/**
 * Only the valid flag is declared for decoding the response.
 */
@Serializable
private data class ValidateResponseBody(val valid: Boolean)
