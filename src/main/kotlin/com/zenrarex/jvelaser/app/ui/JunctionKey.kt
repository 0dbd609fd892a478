package com.zenrarex.jvelaser.app.ui

/**
 * Integer key for junction map lookups, in microns.
 */
internal data class JunctionKey(val xMicrons: Long, val yMicrons: Long)
