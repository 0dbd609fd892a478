/*
 * Validation request body whose snake_case property names become the serialized JSON keys.
 */
package com.zenrarex.jvelaser.app.licensing

import kotlinx.serialization.Serializable

@Serializable
internal data class ValidateRequestBody(
    val license_key: String,
    val license_key_instance_id: String
)
