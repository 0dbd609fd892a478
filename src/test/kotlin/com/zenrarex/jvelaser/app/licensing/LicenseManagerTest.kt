/*
 * Tests LicenseManager's activation, deactivation and stored-licence revalidation, using in-memory
 * stores, a fake API and a clock fixed at NOW. A stored licence's age decides its path: trusted at
 * once, trusted while revalidated in the background, or locked until revalidation succeeds.
 * GatedApi holds each validate call until the test completes its gate, so the state before
 * revalidation can be asserted first. eventually then polls for the outcome of the background
 * work, or, with a short timeout and a negated result, shows that something did not happen.
 */
package com.zenrarex.jvelaser.app.licensing

import com.zenrarex.jvelaser.app.FakeLicenseApi
import com.zenrarex.jvelaser.app.InMemoryLicenseStore
import com.zenrarex.jvelaser.app.testLicenseManager
import java.net.ServerSocket
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

private const val NOW = 1_000_000L // the clock of testLicenseManager
private const val HOUR = 3600L
/**
 * 3 × 24 × 3600 = 259 200 s, past the 24-hour window but inside 7 days.
 */
private val STORED = StoredLicense("KEY-1", "inst-1", NOW - 3 * 24 * HOUR) // 3 days old: stale but trusted

/** Polls [condition] every 10 ms for up to [timeoutMs]; true as soon as it holds. */
private fun eventually(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
    // Deadline in nanoseconds: timeoutMs × 1 000 000.
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!condition()) {
        // The condition is checked before the deadline, so a condition that already holds returns
        // true even with a zero timeout.
        if (System.nanoTime() > end) return false
        Thread.sleep(10)
    }
    return true
}

/** [fake] whose validate waits for [gate] (so the state before revalidation can be seen) and records "key/instance" sent. */
private class GatedApi(val fake: FakeLicenseApi) : DodoLicenseApi by fake {
    /**
     * The test completes it once, and every validate waits on it.
     */
    val gate = CompletableDeferred<Unit>()
    /**
     * A concurrent queue, because the background work may record from another thread.
     */
    val sent = ConcurrentLinkedQueue<String>()
    override suspend fun validate(licenseKey: String, instanceId: String): ValidateResult {
        gate.await()
        // Recorded only after the gate opens, so sent lists the calls that actually got through.
        sent += "$licenseKey/$instanceId"
        return fake.validate(licenseKey, instanceId)
    }
    override suspend fun deactivate(licenseKey: String, instanceId: String): DeactivateResult =
        fake.deactivate(licenseKey, instanceId).also { sent += "$licenseKey/$instanceId" }
}

class LicenseManagerTest {

    @Test
    fun `freshness boundaries are 24 hours and 7 days`() {
        // 86 400 s is 24 h and 604 800 s is 7 days; each boundary value falls into the older
        // class.
        for ((age, expected) in listOf(
            86_399L to LicenseFreshness.TRUSTED,
            86_400L to LicenseFreshness.STALE_BUT_TRUST,
            604_799L to LicenseFreshness.STALE_BUT_TRUST,
            604_800L to LicenseFreshness.STALE_DONT_TRUST,
        )) assertEquals(expected, classifyFreshness(NOW, NOW - age), "age $age s")
    }

    @Test
    fun `blank key is refused without a network call`() = runBlocking {
        val api = FakeLicenseApi()
        // Spaces and a tab count as blank, and the fake's call count stays 0.
        assertEquals(ActivateOutcome.Failure("Enter a license key first."), testLicenseManager(api = api).activate("  \t "))
        assertEquals(0, api.calls)
    }

    @Test
    fun `refused activation passes the message on and unlocks nothing`() = runBlocking {
        val store = InMemoryLicenseStore()
        val manager = testLicenseManager(store, FakeLicenseApi(activateResult = ActivateResult.Failure("This license key has reached its activation limit.")))
        assertEquals(ActivateOutcome.Failure("This license key has reached its activation limit."), manager.activate("KEY-1"))
        assertNull(store.license)
        assertFalse(manager.purchased)
    }

    @Test
    fun `unreachable server unlocks nothing`() = runBlocking {
        // A port taken from a closed socket, so the connection is refused.
        val deadUrl = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        val store = InMemoryLicenseStore()
        val manager = testLicenseManager(store, HttpDodoLicenseApi(deadUrl))
        val outcome = manager.activate("KEY-1")
        assertEquals(ActivateOutcome.Failure("Couldn't reach the license server. Check your internet connection and try again."), outcome)
        assertNull(store.license)
        assertFalse(manager.purchased)
    }

    @Test
    fun `successful activation stores the trimmed key and unlocks`() = runBlocking {
        val store = InMemoryLicenseStore()
        val manager = testLicenseManager(store, FakeLicenseApi(activateResult = ActivateResult.Success("inst-9")))
        assertEquals(ActivateOutcome.Success, manager.activate("  KEY-1 "))
        // The stored key is trimmed, and the validation time is NOW from the fixed clock.
        assertEquals(StoredLicense("KEY-1", "inst-9", NOW), store.license)
        assertTrue(manager.purchased)
        assertEquals("KEY-1", manager.licenseKey)
    }

    @Test
    fun `licence validated under 24 hours ago is trusted without a network call`() {
        val api = FakeLicenseApi(validateResult = ValidateResult.Invalid)
        // One hour old, so trusted. The fake would answer Invalid, so any call would end in
        // revocation; none comes within 300 ms.
        val manager = testLicenseManager(InMemoryLicenseStore(STORED.copy(validatedOnEpochSeconds = NOW - HOUR)), api)
        assertTrue(manager.purchased)
        assertFalse(eventually(300) { api.calls > 0 }, "no revalidation expected")
        assertTrue(manager.purchased)
    }

    @Test
    fun `stale licence is trusted and revalidated in the background`() {
        val api = GatedApi(FakeLicenseApi(validateResult = ValidateResult.Valid))
        val store = InMemoryLicenseStore(STORED)
        val manager = testLicenseManager(store, api)
        assertTrue(manager.purchased)
        // Completing the gate lets the background validate finish; purchased already held before
        // that.
        api.gate.complete(Unit)
        assertTrue(eventually { store.license?.validatedOnEpochSeconds == NOW }, "validation time renewed")
        assertEquals(listOf("KEY-1/inst-1"), api.sent.toList())
        assertTrue(manager.purchased)
    }

    @Test
    fun `old, future-dated or undated licence stays locked until revalidated`() {
        // 8 days old, one hour in the future, and no date at all each start locked.
        for (validatedOn in listOf(NOW - 8 * 24 * HOUR, NOW + HOUR, null)) {
            val api = GatedApi(FakeLicenseApi(validateResult = ValidateResult.Valid))
            val store = InMemoryLicenseStore(STORED.copy(validatedOnEpochSeconds = validatedOn))
            val manager = testLicenseManager(store, api)
            assertFalse(manager.purchased, "validated on $validatedOn")
            api.gate.complete(Unit)
            assertTrue(eventually { manager.purchased }, "unlocked after revalidation, validated on $validatedOn")
            assertEquals(StoredLicense("KEY-1", "inst-1", NOW), store.license)
        }
    }

    @Test
    fun `revalidation answered Invalid revokes the licence`() = runBlocking {
        val api = GatedApi(FakeLicenseApi(validateResult = ValidateResult.Invalid))
        val store = InMemoryLicenseStore(STORED)
        val manager = testLicenseManager(store, api)
        val purchasedWhenRevoked = CompletableDeferred<Boolean>()
        // The callback captures purchased at the moment of revocation, showing that the flag is
        // already false when it fires.
        manager.onPurchasedRevoked = { purchasedWhenRevoked.complete(manager.purchased) }
        api.gate.complete(Unit)
        assertEquals(false, withTimeout(5000) { purchasedWhenRevoked.await() })
        assertNull(store.license)
        assertNull(manager.licenseKey)
        assertEquals("License validation failed. Please re-enter your license.", manager.backgroundValidationError)
    }

    @Test
    fun `inconclusive revalidation leaves the state`() {
        val api = GatedApi(FakeLicenseApi(validateResult = ValidateResult.Inconclusive))
        val store = InMemoryLicenseStore(STORED)
        val manager = testLicenseManager(store, api)
        var revoked = false
        manager.onPurchasedRevoked = { revoked = true }
        api.gate.complete(Unit)
        assertTrue(eventually { api.sent.isNotEmpty() })
        // Nothing changes within 300 ms: purchased stays, the stored licence is untouched, no
        // error is set and no revocation fires.
        assertFalse(eventually(300) { !manager.purchased || store.license != STORED || manager.backgroundValidationError != null || revoked })
    }

    @Test
    fun `deactivate releases the stored instance on success and keeps the licence on failure`() = runBlocking {
        val fake = FakeLicenseApi(validateResult = ValidateResult.Valid)
        // With no stored licence, deactivate refuses before any API call.
        assertEquals(DeactivateOutcome.Failure("Not currently licensed."), testLicenseManager(api = fake).deactivate())
        assertEquals(0, fake.calls)

        // Validated at NOW, so no background validate runs and sent holds only deactivate calls.
        val fresh = STORED.copy(validatedOnEpochSeconds = NOW)
        val api = GatedApi(fake)
        val store = InMemoryLicenseStore(fresh)
        val manager = testLicenseManager(store, api)
        var revoked = 0
        manager.onPurchasedRevoked = { revoked++ }

        fake.deactivateResult = DeactivateResult.Failure("This activation wasn't found for this license key.")
        // A failed deactivation keeps both the stored licence and the purchase.
        assertEquals(DeactivateOutcome.Failure("This activation wasn't found for this license key."), manager.deactivate())
        assertEquals(fresh, store.license)
        assertTrue(manager.purchased)

        fake.deactivateResult = DeactivateResult.Success
        assertEquals(DeactivateOutcome.Success, manager.deactivate())
        // Both attempts sent the stored key and instance.
        assertEquals(listOf("KEY-1/inst-1", "KEY-1/inst-1"), api.sent.toList())
        assertNull(store.license)
        assertFalse(manager.purchased)
        assertNull(manager.licenseKey)
        // Only the successful deactivation fires the revocation callback.
        assertEquals(1, revoked)
    }
}
