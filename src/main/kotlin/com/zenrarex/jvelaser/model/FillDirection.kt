/*
 * Names the four directions a FillLayer's fill can run in.
 */
package com.zenrarex.jvelaser.model

enum class FillDirection { HORIZONTAL, VERTICAL, DIAGONAL_FORWARD, DIAGONAL_BACKWARD }
