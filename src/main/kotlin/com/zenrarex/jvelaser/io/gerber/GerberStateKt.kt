@file:JvmName("GerberStateKt")

package com.zenrarex.jvelaser.io.gerber

/**
 * Takes the text after the first occurrence of the letter, up to the next uppercase letter. For
 * example, ("X100Y-20D01", 'Y') gives "-20". Returns "" if the letter is absent.
 */
fun getArgument(command: String, argument: Char): String {
    val i = command.indexOf(argument)
    if (i == -1) return ""
    val rest = command.substring(i + 1)
    val end = rest.indexOfFirst { it in 'A'..'Z' }
    return if (end == -1) rest else rest.substring(0, end)
}
