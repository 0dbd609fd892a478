package com.zenrarex.jvelaser.app

import com.zenrarex.jvelaser.app.licensing.ActivateResult
import com.zenrarex.jvelaser.app.licensing.AppleIapPurchaseManager
import com.zenrarex.jvelaser.app.licensing.AppleIapResult
import com.zenrarex.jvelaser.app.licensing.DeactivateResult
import com.zenrarex.jvelaser.app.licensing.DistributionChannel
import com.zenrarex.jvelaser.app.licensing.DodoLicenseApi
import com.zenrarex.jvelaser.app.licensing.LicenseManager
import com.zenrarex.jvelaser.app.licensing.LicenseStore
import com.zenrarex.jvelaser.app.licensing.StoredLicense
import com.zenrarex.jvelaser.app.licensing.ValidateResult
import com.zenrarex.jvelaser.gcode.GCodeConfig
import kotlinx.coroutines.Dispatchers

/** Test double: keeps the G-code config in memory. */
class InMemoryGCodeConfigStore(var stored: GCodeConfig = GCodeConfig()) : GCodeConfigStore {
    override fun load(): GCodeConfig = stored
    override fun save(config: GCodeConfig) { stored = config }
}

/** Test double: keeps one stored license in memory, readable only with the machine id it was saved for. */
class InMemoryLicenseStore(var license: StoredLicense? = null, var machineId: String = TEST_MACHINE_ID) : LicenseStore {
    override fun load(machineId: String): StoredLicense? = license?.takeIf { machineId == this.machineId }
    override fun save(licenseKey: String, instanceId: String, validatedOnEpochSeconds: Long, machineId: String) {
        license = StoredLicense(licenseKey, instanceId, validatedOnEpochSeconds)
        this.machineId = machineId
    }
    override fun clear() { license = null }
}

/** Test double: answers every call with the result set for it and counts the calls. */
class FakeLicenseApi(
    var activateResult: ActivateResult = ActivateResult.Failure("License key not found."),
    var validateResult: ValidateResult = ValidateResult.Invalid,
    var deactivateResult: DeactivateResult = DeactivateResult.Failure("License key not found."),
) : DodoLicenseApi {
    var calls = 0
    override suspend fun activate(licenseKey: String, name: String): ActivateResult = activateResult.also { calls++ }
    override suspend fun validate(licenseKey: String, instanceId: String): ValidateResult = validateResult.also { calls++ }
    override suspend fun deactivate(licenseKey: String, instanceId: String): DeactivateResult = deactivateResult.also { calls++ }
}

const val TEST_MACHINE_ID = "test-machine"

/** A LicenseManager on test doubles, its UI work run in place. */
fun testLicenseManager(
    store: LicenseStore = InMemoryLicenseStore(),
    api: DodoLicenseApi = FakeLicenseApi(),
    nowEpochSeconds: Long = 1_000_000L,
) = LicenseManager(Dispatchers.Unconfined, store, api, { TEST_MACHINE_ID }, { nowEpochSeconds })

/** An AppState as the program builds it, but on in-memory stores and an unpurchased licence. */
fun testAppState(
    gcodeConfigStore: GCodeConfigStore = InMemoryGCodeConfigStore(),
    licenseManager: LicenseManager = testLicenseManager(),
) = AppState(
    uiDispatcher = Dispatchers.Unconfined,
    gcodeConfigStore = gcodeConfigStore,
    distributionChannel = DistributionChannel.WINDOWS,
    licenseManager = licenseManager,
    appleIapManager = AppleIapPurchaseManager(
        Dispatchers.Unconfined,
        { AppleIapResult.NotPurchased },
        { AppleIapResult.NotPurchased },
        { AppleIapResult.NotPurchased },
    ),
)
