/*
 * Suspending license-key operations; validate and deactivate both need the license key plus an
 * instance ID.
 */
package com.zenrarex.jvelaser.app.licensing

/**
 * Client for Dodo's License Keys API.
 */
interface DodoLicenseApi {
    suspend fun activate(licenseKey: String, name: String): ActivateResult
    suspend fun validate(licenseKey: String, instanceId: String): ValidateResult
    suspend fun deactivate(licenseKey: String, instanceId: String): DeactivateResult
}
