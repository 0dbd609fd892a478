/*
 * Token kinds: four arithmetic operations, MINIMUM, and number literals.
 */
package com.zenrarex.jvelaser.io.gerber

internal enum class TokenKind { ADD, SUBTRACT, MULTIPLY, DIVIDE, MINIMUM, NUMBER }
