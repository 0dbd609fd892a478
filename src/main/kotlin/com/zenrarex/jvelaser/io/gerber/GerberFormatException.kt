/*
 * Signals malformed Gerber input, such as an invalid aperture macro expression.
 */
package com.zenrarex.jvelaser.io.gerber

/**
 * Carries only a message text, with no cause attached.
 */
class GerberFormatException(message: String) : Exception(message)
