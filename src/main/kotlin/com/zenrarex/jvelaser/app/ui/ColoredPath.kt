package com.zenrarex.jvelaser.app.ui

import clipper2.core.PathD
import com.zenrarex.jvelaser.color.Argb

/** A path paired with its material color. */
internal data class ColoredPath(val color: Argb, val path: PathD)
