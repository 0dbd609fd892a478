package com.zenrarex.jvelaser.io.gerber

/**
 * Internal to the module; GerberCalculator creates and reads the tokens.
 */
internal data class Token(val kind: TokenKind, val value: Double)
