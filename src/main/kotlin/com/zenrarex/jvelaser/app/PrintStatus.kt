/*
 * Outcome of a print estimate: nothing to print, or estimated seconds.
 */
package com.zenrarex.jvelaser.app

sealed interface PrintStatus {
    data object NothingToPrint : PrintStatus

    data class Estimated(val seconds: Double) : PrintStatus
}
