/*
 * Runs each App Store operation by starting it through AppleIapNative and then polling the native
 * status string until it settles, mapping that string to an AppleIapResult. A library load failure
 * or an expired deadline also comes back as an Error result.
 */
package com.zenrarex.jvelaser.app.licensing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * With the defaults, an operation sleeps 100 ms between pending polls and gives up after 120 s,
 * which is roughly 1200 polls.
 */
class AppleIapBridge(
    private val productId: String = APPLE_IAP_PRODUCT_ID,
    internal val pollIntervalMs: Long = 100L,
    internal val timeoutMs: Long = 120_000L,
) {
    suspend fun purchase(): AppleIapResult = runOperation {
        AppleIapNative.nativeStartPurchase(productId)
    }

    suspend fun restore(): AppleIapResult = runOperation {
        AppleIapNative.nativeStartRestore()
    }

    suspend fun checkEntitlement(): AppleIapResult = runOperation {
        AppleIapNative.nativeCheckEntitlement(productId)
    }

    private suspend fun runOperation(start: () -> Unit): AppleIapResult =
        withContext(Dispatchers.Default) {
            // This check runs before start(), so no native method is called when the library
            // failed to load.
            AppleIapNative.loadError?.let { cause ->
                return@withContext AppleIapResult.Error(
                    "Apple in-app purchase support failed to load: ${cause.message}"
                )
            }
            start()
            // The deadline is set only after start() returns. If timeoutMs is 0, the loop never
            // polls and the timeout error is returned.
            val deadlineMs = System.currentTimeMillis() + timeoutMs
            // Poll the native side until it reports a final status or the deadline passes.
            while (System.currentTimeMillis() < deadlineMs) {
                when (val status = AppleIapNative.nativePollStatus()) {
                    "pending" -> delay(pollIntervalMs)
                    "purchased" -> return@withContext AppleIapResult.Purchased
                    "not_purchased" -> return@withContext AppleIapResult.NotPurchased
                    "cancelled" -> return@withContext AppleIapResult.Cancelled
                    else -> return@withContext when {
                        // The prefix is stripped, so "error:x" yields the message "x". Any other
                        // unknown status is kept whole in the message.
                        status.startsWith("error:") -> AppleIapResult.Error(
                            status.removePrefix("error:")
                        )
                        else -> AppleIapResult.Error("Unexpected native status: $status")
                    }
                }
            }
            AppleIapResult.Error("Timed out waiting for the App Store.")
        }
}
