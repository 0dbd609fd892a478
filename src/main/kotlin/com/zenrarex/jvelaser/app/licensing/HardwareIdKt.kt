/*
 * Returns the trimmed OSHI hardware UUID, or a fixed fallback for App Store builds or unusable
 * UUIDs.
 */
package com.zenrarex.jvelaser.app.licensing

import oshi.SystemInfo

const val FALLBACK_HARDWARE_ID = "01234567-89ab-cdef-0123-456789abcdef"

fun stableHardwareId(
    channel: DistributionChannel = currentDistributionChannel(),
): String {
    if (channel == DistributionChannel.MACOS_APP_STORE) return FALLBACK_HARDWARE_ID
    // Lookup exceptions become null, which falls through to the fallback below.
    val uuid = runCatching {
        SystemInfo().hardware.computerSystem.hardwareUUID
    }.getOrNull()?.trim()
    return if (uuid.isNullOrBlank() || uuid.equals("unknown", ignoreCase = true)) {
        FALLBACK_HARDWARE_ID
    } else {
        uuid
    }
}
