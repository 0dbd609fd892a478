package com.zenrarex.jvelaser.app.licensing

import kotlinx.serialization.Serializable

/**
 * Private to this file, so only code here can decode into it.
 */
@Serializable private data class ActivateResponseBody(
    val id: String,
)
