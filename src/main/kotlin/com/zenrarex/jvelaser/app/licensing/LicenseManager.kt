/*
 * Tracks whether this machine holds a purchased license and keeps that state in step with stored
 * data and the license server. On construction it loads the stored license for the current
 * hardware id and classifies the age of its last validation. Depending on that age it trusts the
 * license, trusts it while revalidating in the background, or withholds purchase until a
 * background validation succeeds. activate and deactivate call the server, then update the store
 * and the Compose-observable state together. A background Invalid clears everything and fires
 * onPurchasedRevoked.
 */
package com.zenrarex.jvelaser.app.licensing

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/**
 * Ages are compared in fractional hours, so 86,399 seconds (about 23.9997 h) is still TRUSTED
 * while 86,400 seconds is not.
 */
private const val TRUSTED_HOURS = 24.0       // fully trusted: < 24h
/**
 * 604,800 seconds (168 h) is the first age classed as STALE_DONT_TRUST.
 */
private const val REVALIDATE_HOURS = 168.0   // must re-validate online: >= 168h (7d)
private const val INVALID_INSTANCE_ID_SENTINEL = "invalid-instance-id"

/**
 * Splits freshness into three levels (see [LicenseFreshness]). A negative age (a validation time
 * in the future) is classified as [LicenseFreshness.STALE_DONT_TRUST].
 */
fun classifyFreshness(nowEpochSeconds: Long, validatedOnEpochSeconds: Long): LicenseFreshness {
    // Example: now 1,000,000 and validated 900,000 give 100,000 seconds, about 27.8 hours, which
    // lies between the thresholds and yields STALE_BUT_TRUST.
    val ageSeconds = nowEpochSeconds - validatedOnEpochSeconds
    val ageHours = ageSeconds / 3600.0
    return when {
        // A clock set back or a future timestamp gives a negative age; this check comes first so
        // such an age cannot pass as TRUSTED.
        ageHours < 0.0 -> LicenseFreshness.STALE_DONT_TRUST
        ageHours < TRUSTED_HOURS -> LicenseFreshness.TRUSTED
        ageHours < REVALIDATE_HOURS -> LicenseFreshness.STALE_BUT_TRUST
        else -> LicenseFreshness.STALE_DONT_TRUST
    }
}

class LicenseManager(
    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Swing,
    internal val store: LicenseStore = PreferencesLicenseStore(),
    private val api: DodoLicenseApi = HttpDodoLicenseApi(),
    private val hardwareId: () -> String = ::stableHardwareId,
    internal val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val randomInstanceName: () -> String = { UUID.randomUUID().toString() },
) {
    // These are Compose state, so UI that reads them recomposes on change; only code in this
    // module can set them.
    var purchased: Boolean by mutableStateOf(false)
        internal set
    var licenseKey: String? by mutableStateOf(null)
        internal set
    var backgroundValidationError: String? by mutableStateOf(null)
        internal set

    // Called when a purchase is taken away, either by a background Invalid or by a successful
    // deactivate.
    var onPurchasedRevoked: () -> Unit = {}

    // SupervisorJob keeps one failed background validation from cancelling the scope, so later
    // launches still run.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        // Runs during construction, so purchased and licenseKey are populated before any caller
        // can read them.
        refreshFromStorage()
    }

    private fun refreshFromStorage() {
        val currentHardwareId = hardwareId()
        val stored = store.load(currentHardwareId)
        if (stored == null) {
            purchased = false
            licenseKey = null
            return
        }
        licenseKey = stored.licenseKey
        // A record with no validation time is treated as untrusted and still revalidated.
        val freshness = if (stored.validatedOnEpochSeconds == null) {
            LicenseFreshness.STALE_DONT_TRUST
        } else {
            classifyFreshness(nowEpochSeconds(), stored.validatedOnEpochSeconds)
        }
        when (freshness) {
            LicenseFreshness.TRUSTED -> {
                purchased = true
            }

            LicenseFreshness.STALE_BUT_TRUST -> {
                purchased = true
                // purchased stays true meanwhile; only an Invalid answer revokes it.
                revalidateInBackground(stored.licenseKey, stored.instanceId, currentHardwareId)
            }

            LicenseFreshness.STALE_DONT_TRUST -> {
                purchased = false
                revalidateInBackground(stored.licenseKey, stored.instanceId, currentHardwareId)
            }
        }
    }

    // Inconclusive results (e.g. no connection) leave the current state untouched.
    private fun revalidateInBackground(licenseKey: String, instanceId: String?, hardwareIdForStore: String) {
        scope.launch {
            // A null instance id is replaced by a fixed string so the validation request is still
            // sent.
            when (api.validate(licenseKey, instanceId ?: "invalid-instance-id")) {
                ValidateResult.Valid -> {
                    // Store and state changes switch to uiDispatcher so observers see them on the
                    // UI thread.
                    withContext(uiDispatcher) {
                        // Saving the current time resets freshness, so the next load of this
                        // record classifies as TRUSTED.
                        store.save(licenseKey, instanceId ?: "invalid-instance-id", nowEpochSeconds(), hardwareIdForStore)
                        purchased = true
                        this@LicenseManager.licenseKey = licenseKey
                        backgroundValidationError = null
                    }
                }
                ValidateResult.Invalid -> {
                    withContext(uiDispatcher) {
                        // The store is cleared first, so a later start does not reload the
                        // rejected key.
                        store.clear()
                        purchased = false
                        this@LicenseManager.licenseKey = null
                        backgroundValidationError = "License validation failed. Please re-enter your license."
                        onPurchasedRevoked()
                    }
                }
                // Inconclusive keeps whatever refreshFromStorage set, so a STALE_DONT_TRUST
                // license stays unpurchased in this instance.
                ValidateResult.Inconclusive -> Unit
            }
        }
    }

    suspend fun activate(licenseKeyInput: String): ActivateOutcome {
        // Trimming first means whitespace-only input is rejected locally without a network call.
        val key = licenseKeyInput.trim()
        if (key.isEmpty()) return ActivateOutcome.Failure("Enter a license key first.")

        // Each activation sends a fresh random instance name; the instance id the server returns
        // is what gets stored.
        return when (val result = withContext(Dispatchers.Default) { api.activate(key, randomInstanceName()) }) {
            is ActivateResult.Success -> {
                // The validation time is set to now, so a fresh activation starts out TRUSTED.
                store.save(key, result.instanceId, nowEpochSeconds(), hardwareId())
                purchased = true
                licenseKey = key
                backgroundValidationError = null
                ActivateOutcome.Success
            }
            is ActivateResult.Failure -> ActivateOutcome.Failure(result.message)
        }
    }

    suspend fun deactivate(): DeactivateOutcome {
        // The key comes from memory, while the instance id is read from the store and falls back
        // to a fixed string when nothing is stored.
        val key = licenseKey ?: return DeactivateOutcome.Failure("Not currently licensed.")
        val stored = store.load(hardwareId())
        val instanceId = stored?.instanceId ?: "invalid-instance-id"
        return when (val result = withContext(Dispatchers.Default) { api.deactivate(key, instanceId) }) {
            DeactivateResult.Success -> {
                store.clear()
                purchased = false
                licenseKey = null
                onPurchasedRevoked()
                DeactivateOutcome.Success
            }
            is DeactivateResult.Failure -> DeactivateOutcome.Failure(result.message)
        }
    }

    fun dispose() {
        // Cancels pending background validations; a launch into a cancelled scope does not run its
        // body.
        scope.cancel()
    }
}
