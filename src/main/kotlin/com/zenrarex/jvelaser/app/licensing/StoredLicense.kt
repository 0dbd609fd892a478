/*
 * Holds a loaded license, where instance id and validation time may be null.
 */
package com.zenrarex.jvelaser.app.licensing

data class StoredLicense(
    val licenseKey: String,
    val instanceId: String?,
    val validatedOnEpochSeconds: Long?
)
