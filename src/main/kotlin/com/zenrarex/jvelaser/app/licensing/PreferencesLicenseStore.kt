/*
 * Persists a license key, instance id and validation time in a Java user preferences node for the
 * LicenseStore interface. save writes all three values, passing the instance id and the timestamp
 * through encodeWithMachineId. load reverses those two with decodeWithMachineId, so the same
 * machine id must be supplied to both calls. clear removes all three keys.
 */
package com.zenrarex.jvelaser.app.licensing

import com.zenrarex.jvelaser.app.AppState
import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import java.util.prefs.Preferences

class PreferencesLicenseStore : LicenseStore {

    private val settings: Settings = run {
        // The node sits under AppState's package path, and its "license" child holds the three
        // keys below.
        val prefs = Preferences.userNodeForPackage(AppState::class.java).node("license")
        PreferencesSettings(prefs)
    }

    override fun load(machineId: String): StoredLicense? {
        val key = settings.getString(KEY_LICENSE_KEY, "")
        // A missing or blank key means there is no stored license, whatever the other two entries
        // hold.
        if (key.isBlank()) return null

        val instanceId = settings.getStringOrNull(KEY_INSTANCE_ID)
            ?.let { decodeWithMachineId(it, machineId) }
        val validatedOnEpochSeconds = settings
            .getStringOrNull(KEY_VALIDATED_ON)
            ?.let { decodeWithMachineId(it, machineId) }
            ?.toLongOrNull()
        return StoredLicense(key, instanceId, validatedOnEpochSeconds)
    }

    override fun save(
        licenseKey: String,
        instanceId: String,
        validatedOnEpochSeconds: Long,
        machineId: String
    ) {
        settings.putString(KEY_LICENSE_KEY, licenseKey)
        // Instance id and validation time are stored encoded with the machine id
        settings.putString(KEY_INSTANCE_ID, encodeWithMachineId(instanceId, machineId))
        settings.putString(KEY_VALIDATED_ON, encodeWithMachineId(validatedOnEpochSeconds.toString(), machineId))
    }

    override fun clear() {
        settings.remove(KEY_LICENSE_KEY)
        settings.remove(KEY_INSTANCE_ID)
        settings.remove(KEY_VALIDATED_ON)
    }

    private companion object {
        const val KEY_LICENSE_KEY = "licenseKey"
        const val KEY_INSTANCE_ID = "instanceId"
        const val KEY_VALIDATED_ON = "validatedOnEpochSeconds"
    }
}
