package com.zenrarex.jvelaser.app.licensing

import kotlinx.serialization.Serializable

/**
 * Request body for activating a license key under the given name.
 */
@Serializable
internal data class ActivateRequestBody(
    val license_key: String,
    val name: String,
)
