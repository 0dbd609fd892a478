/*
 * Drives several composables under runComposeUiTest and checks what they write into AppState. It
 * covers the power table, the G-code form's focus field, the licence-key popup, the board layout
 * dialog and the store purchase popup. Text fields are found by their set-text action and reached
 * by index, so those indices depend on the order in which the panel lays out its fields. Popups
 * are shown through state flags in the test's content, so closing one removes it from the tree.
 */
package com.zenrarex.jvelaser.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD
import com.zenrarex.jvelaser.app.FakeLicenseApi
import com.zenrarex.jvelaser.app.licensing.ActivateResult
import com.zenrarex.jvelaser.app.licensing.AppleIapPurchaseManager
import com.zenrarex.jvelaser.app.licensing.AppleIapResult
import com.zenrarex.jvelaser.app.licensing.DistributionChannel
import kotlinx.coroutines.Dispatchers
import com.zenrarex.jvelaser.app.AppState
import com.zenrarex.jvelaser.app.InMemoryGCodeConfigStore
import com.zenrarex.jvelaser.app.testAppState
import com.zenrarex.jvelaser.app.testLicenseManager
import com.zenrarex.jvelaser.color.Argb
import com.zenrarex.jvelaser.io.gerber.BoardLayoutChoice
import com.zenrarex.jvelaser.model.FillDirection
import com.zenrarex.jvelaser.model.FillLayer
import com.zenrarex.jvelaser.model.LineLayer
import com.zenrarex.jvelaser.model.PassSettings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The composables that hold logic of their own, driven as a user clicks and types. */
@OptIn(ExperimentalTestApi::class)
class ScreensTest {
    private val settings = PassSettings(10.0, 1, 100)
    /**
     * A closed 5 × 5 square that both layers use as their geometry.
     */
    private val square = PathsD.of(PathD.of(PointD(0.0, 0.0), PointD(5.0, 0.0), PointD(5.0, 5.0), PointD(0.0, 5.0)))

    @Test
    fun `power table edits write the layer they belong to`() = runComposeUiTest {
        val state = testAppState()
        // The layers are loaded directly, without importing a file.
        state.loadLayersForTesting(listOf(
            FillLayer(true, "fill", Argb.of(200, 0, 0), settings, square, true, 1, settings, fillDirection = FillDirection.DIAGONAL_FORWARD),
            LineLayer(true, "line", Argb.of(0, 0, 200), settings, square),
        ))
        setContent { PowerSettingsPanel(state) }
        // Fields in table order: fill speed, passes, power; shell count, speed, passes, power; line speed, passes, power.
        val fields = onAllNodes(hasSetTextAction())
        // Index 7 is the line layer's speed, 3 the shell count and 5 the shell passes, following
        // the order above.
        fields[7].performTextReplacement("7.5")
        fields[3].performTextReplacement("3")
        fields[5].performTextReplacement("2")
        // Clicking ▨ changes the fill direction from DIAGONAL_FORWARD to VERTICAL.
        onNodeWithText("▨").performClick()
        waitForIdle()
        assertEquals(7.5, state.layers[1].settings.speedMmPerSec)
        val fill = state.layers[0] as FillLayer
        assertEquals(3, fill.shellCount)
        assertEquals(2, fill.shellSettings.passes)
        assertEquals(FillDirection.VERTICAL, fill.fillDirection)
        // Outline mode replaces the table with one row of outline settings.
        state.updateOutlineOnly(true)
        waitForIdle()
        // With outline mode on, the first field is the outline speed.
        onAllNodes(hasSetTextAction())[0].performTextReplacement("4")
        waitForIdle()
        assertEquals(4.0, state.outlineSettings.speedMmPerSec)
    }

    @Test
    fun `a focus point below the free minimum offers the purchase instead`() = runComposeUiTest {
        val state = testAppState()
        setContent { GCodeConfigForm(state) }
        // The field shows the default 0.2 mm with three decimals.
        onNodeWithText("0.200").performTextReplacement("0.05")
        waitForIdle()
        assertTrue(state.showPurchasePopup)
        // Unpurchased, the form does not apply the value at all: the popup opens and 0.2 stays,
        // whereas setFocusPointSizeMm raises it to 0.1.
        assertEquals(0.2, state.gcodeConfig.focusPointSizeMm)
        // The field keeps the typed text, so it is now found as 0.05.
        onNodeWithText("0.05").performTextReplacement("0.5")
        waitForIdle()
        assertEquals(0.5, state.gcodeConfig.focusPointSizeMm)
    }

    @Test
    fun `the purchase popup reports failures and unlocks on activation`() = runComposeUiTest {
        val api = FakeLicenseApi()
        val state = testAppState(licenseManager = testLicenseManager(api = api))
        state.showPurchasePopup = true
        setContent {
            // Each popup's close callback clears its own flag.
            if (state.showPurchasePopup) PurchasePopup(state) { state.showPurchasePopup = false }
            if (state.showPurchaseSuccessPopup) PurchaseSuccessPopup { state.showPurchaseSuccessPopup = false }
        }
        // With no key typed, activation fails before reaching the fake API.
        onNodeWithText("Activate").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Enter a license key first.")).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasSetTextAction())[0].performTextReplacement("KEY-1")
        onNodeWithText("Activate").performClick()
        // The fake's default answer is the not-found failure.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("License key not found.")).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(state.purchased)

        api.activateResult = ActivateResult.Success("instance-1")
        onNodeWithText("Activate").performClick()
        // Success closes the purchase popup and opens the success popup.
        waitUntil(timeoutMillis = 5_000) { state.showPurchaseSuccessPopup }
        assertFalse(state.showPurchasePopup)
        assertTrue(state.purchased)
    }

    @Test
    fun `the board layout dialog hands on the chosen mechanical file`() = runComposeUiTest {
        var chosen: BoardLayoutChoice? = null
        // onChooseFile returns the file's text directly, and the dialog passes it on unchanged.
        setContent { GerberBoardLayoutDialog(onChooseFile = { "G04 board*" }, onResolve = { chosen = it }, onDismiss = {}) }
        onNodeWithText("Choose file…").performClick()
        onNodeWithText("OK").performClick()
        waitForIdle()
        // OK wraps the chosen text in FromMechanicalGerberFile.
        assertEquals(BoardLayoutChoice.FromMechanicalGerberFile("G04 board*"), chosen)
    }

    @Test
    fun `the App Store popup shows the store's error and unlocks on a purchase`() = runComposeUiTest {
        var answer: AppleIapResult = AppleIapResult.Error("Card declined")
        // The first function answers the purchase, and the test changes answer between clicks.
        val store = AppleIapPurchaseManager(Dispatchers.Unconfined, { answer }, { AppleIapResult.NotPurchased }, { AppleIapResult.NotPurchased })
        // Built directly because the distribution channel differs from the one testAppState uses.
        val state = AppState(Dispatchers.Unconfined, gcodeConfigStore = InMemoryGCodeConfigStore(),
            distributionChannel = DistributionChannel.MACOS_APP_STORE, licenseManager = testLicenseManager(), appleIapManager = store)
        state.showPurchasePopup = true
        setContent { if (state.showPurchasePopup) AppleIapPurchasePopup(state) { state.showPurchasePopup = false } }
        onNodeWithText("Buy").performClick()
        // The store's error text is shown as given.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Card declined")).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(state.purchased)

        answer = AppleIapResult.Purchased
        onNodeWithText("Buy").performClick()
        waitUntil(timeoutMillis = 5_000) { state.showPurchaseSuccessPopup }
        assertFalse(state.showPurchasePopup)
        assertTrue(state.purchased)
    }
}
