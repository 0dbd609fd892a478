package com.zenrarex.jvelaser.app.licensing

import kotlinx.serialization.Serializable

/**
 * Internal to the module; only HttpDodoLicenseApi decodes into it.
 */
@Serializable internal data class ActivateResponseBody(
    val id: String,
)
