package com.zenrarex.jvelaser.io.gerber

/**
 * File-private, so tokens are only created within this file.
 */
private data class Token(val kind: TokenKind, val value: Double)
