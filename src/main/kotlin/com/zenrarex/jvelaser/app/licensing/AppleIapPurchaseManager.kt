/*
 * Keeps whether the app is purchased, plus the last error, as Compose state that is written only
 * on the UI dispatcher. Purchase, restore and the startup entitlement check each run their suspend
 * function first. Each then switches to uiDispatcher and folds the result into that state through
 * applyResult. The startup check runs in the manager's own scope and never sets lastError. dispose
 * cancels only that scope, because purchase and restore run in the caller's coroutine.
 */
package com.zenrarex.jvelaser.app.licensing

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.swing.Swing

/**
 * Gestisce l'acquisto e il controllo entitlement tramite [AppleIapBridge] nel thread UI.
 *
 * All'avvio verifica l'entitlement e aggiorna [purchased].
 */
class AppleIapPurchaseManager(
    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Swing,
    private val purchaseFn: suspend () -> AppleIapResult = AppleIapBridge()::purchase,
    private val restoreFn: suspend () -> AppleIapResult = AppleIapBridge()::restore,
    private val checkEntitlementFn: suspend () -> AppleIapResult = AppleIapBridge()::checkEntitlement,
) {
    /**
     * SupervisorJob stops a failing launched job from cancelling the scope itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    var purchased by mutableStateOf(false)
        private set

    var lastError: String? by mutableStateOf(null)
        private set

    init {
        // Until this check returns, purchased keeps its initial false.
        scope.launch {
            val result = checkEntitlementFn()
            withContext(uiDispatcher) { applyResult(result, reportErrors = false) }
        }
    }

    suspend fun purchase(): AppleIapResult {
        val result = purchaseFn()
        withContext(uiDispatcher) { applyResult(result, reportErrors = true) }
        return result
    }

    suspend fun restore(): AppleIapResult {
        val result = restoreFn()
        withContext(uiDispatcher) { applyResult(result, reportErrors = true) }
        return result
    }

    /**
     * Purchased sets ownership and clears the error, NotPurchased revokes it but keeps the error,
     * and Cancelled changes nothing.
     */
    private fun applyResult(result: AppleIapResult, reportErrors: Boolean) {
        when (result) {
            AppleIapResult.Purchased -> {
                purchased = true
                lastError = null
            }
            AppleIapResult.NotPurchased -> {
                purchased = false
            }
            AppleIapResult.Cancelled -> { /* utente ha annullato: mantiene lo stato corrente */ }
            is AppleIapResult.Error -> {
                // An error never touches purchased, so a failed check keeps the current state.
                if (reportErrors) lastError = result.message
            }
        }
    }

    fun dispose() {
        scope.cancel()
    }
}
