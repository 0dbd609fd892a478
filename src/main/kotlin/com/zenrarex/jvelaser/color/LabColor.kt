package com.zenrarex.jvelaser.color

/**
 * Representación de un color en el espacio CIE Lab, con componentes enteros.
 *
 * - `l`: Luminosidad.
 * - `a`: Eje verde (negativo) a rojo (positivo).
 * - `b`: Eje azul (negativo) a amarillo (positivo).
 */
data class LabColor(
    val l: Int,
    val a: Int,
    val b: Int
)
