/*
 * Sealed set of layer kinds sharing enabled flag, name, colour and settings.
 */
package com.zenrarex.jvelaser.model

import com.zenrarex.jvelaser.color.Argb

sealed interface Layer {
    val enabled: Boolean
    val name: String
    val color: Argb
    val settings: PassSettings
}
