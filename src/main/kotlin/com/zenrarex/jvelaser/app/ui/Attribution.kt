/*
 * Holds a credited work's name, author and license as immutable strings.
 */
package com.zenrarex.jvelaser.app.ui

internal data class Attribution(
    val name: String,
    val author: String,
    val license: String,
)
