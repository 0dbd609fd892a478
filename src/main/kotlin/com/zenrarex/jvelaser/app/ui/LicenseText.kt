/*
 * Pairs a license heading with its body text, with value-based equality.
 */
package com.zenrarex.jvelaser.app.ui

internal data class LicenseText(
    val heading: String,
    val body: String,
)
