/*
 * Describes a filled area with its main pass settings, plus optional outer and inner shell passes,
 * a fill direction and an etch flag.
 */
package com.zenrarex.jvelaser.model

import clipper2.core.PathsD
import com.zenrarex.jvelaser.color.Argb

/**
 * Inner shell count and settings default to the outer shell values when omitted.
 */
data class FillLayer(
    override val enabled: Boolean,
    override val name: String,
    override val color: Argb,
    override val settings: PassSettings,
    val area: PathsD,
    val shellsEnabled: Boolean,
    val shellCount: Int,
    val shellSettings: PassSettings,
    val innerShellCount: Int = shellCount,
    val innerShellSettings: PassSettings = shellSettings,
    val fillDirection: FillDirection,
    val isEtchLayer: Boolean = false,
) : Layer
