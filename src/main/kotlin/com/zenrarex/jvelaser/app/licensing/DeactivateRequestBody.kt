/*
 * Serializable deactivation payload; the snake_case property names are used verbatim as serialized
 * keys.
 */
package com.zenrarex.jvelaser.app.licensing

import kotlinx.serialization.Serializable

@Serializable
data class DeactivateRequestBody(
    val license_key: String,
    val license_key_instance_id: String,
)
