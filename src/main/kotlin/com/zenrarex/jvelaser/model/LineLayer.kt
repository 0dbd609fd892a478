/*
 * Pairs a set of paths with the shared layer properties, without fill or shell options.
 */
package com.zenrarex.jvelaser.model

import clipper2.core.PathsD
import com.zenrarex.jvelaser.color.Argb

data class LineLayer(
    override val enabled: Boolean,
    override val name: String,
    override val color: Argb,
    override val settings: PassSettings,
    val paths: PathsD,
) : Layer
