package com.zenrarex.jvelaser.app.licensing

/**
 * Persists the licensing state: the raw license key, the Dodo instance id, and the last successful
 * validation time, with the at-rest encoding scoped to a [machineId].
 */
interface LicenseStore {
    /** Reads back a previously [save]d [StoredLicense] for [machineId], or `null` if absent/unreadable. */
    fun load(machineId: String): StoredLicense?

    /**
     * Persists [licenseKey], [instanceId] and [validatedOnEpochSeconds] together in one call.
     * [machineId] scopes the at-rest encoding to this machine (see [load]).
     */
    fun save(licenseKey: String, instanceId: String, validatedOnEpochSeconds: Long, machineId: String)

    /** Removes the stored key/instance/timestamp together. */
    fun clear()
}
