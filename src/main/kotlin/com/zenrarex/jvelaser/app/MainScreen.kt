/*
 * Lays out the main window: a preview canvas that takes the spare width, a fixed-width scrolling
 * control panel beside it, and a purchase banner underneath when it applies. Dialogs and popups
 * are drawn on top of this layout, each one driven by a flag or a pending value on the shared
 * AppState. Every part reads and writes that one AppState, and each popup closes by clearing its
 * own flag. Chosen files reach state.openFile either from drag-and-drop or from a file dialog.
 * G-code is written through a save dialog that runs on the Swing dispatcher, and any failure ends
 * up in state.lastError, which the control panel shows.
 */
package com.zenrarex.jvelaser.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenrarex.jvelaser.app.licensing.DistributionChannel
import com.zenrarex.jvelaser.app.ui.AppleIapPurchasePopup
import com.zenrarex.jvelaser.app.ui.AttributionsPopup
import com.zenrarex.jvelaser.app.ui.FooterPanel
import com.zenrarex.jvelaser.app.ui.GCodeConfigForm
import com.zenrarex.jvelaser.app.ui.GCodeConfigHeader
import com.zenrarex.jvelaser.app.ui.GerberBoardLayoutDialog
import com.zenrarex.jvelaser.app.ui.LayoutSettingsPanel
import com.zenrarex.jvelaser.app.ui.LicensedPopup
import com.zenrarex.jvelaser.app.ui.PowerSettingsPanel
import com.zenrarex.jvelaser.app.ui.PreviewCanvas
import com.zenrarex.jvelaser.app.ui.PurchaseFooter
import com.zenrarex.jvelaser.app.ui.PurchasePopup
import com.zenrarex.jvelaser.app.ui.PurchaseSuccessPopup
import com.zenrarex.jvelaser.app.ui.SectionCard
import com.zenrarex.jvelaser.io.gerber.BoardLayoutChoice

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.IOException
import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

// Fixed control-panel width.
// Any extra window width goes to the preview canvas via Row weights.
private val CONTROL_PANEL_WIDTH: Dp = 380.dp

// -----------------------------------------------------------------------
// Main screen
// -----------------------------------------------------------------------

@Composable
fun MainScreen(
    state        : AppState,
    windowOwner  : Frame  // used to parent native file dialogs
) {
    // The scope belongs to this composition, so jobs launched from the G-code button are cancelled
    // when MainScreen leaves the composition. The drag-and-drop target below is remembered per
    // state, so the same object is kept across recompositions.
    val coroutineScope = rememberCoroutineScope()
    // ---- column: content row + optional purchase footer banner ----
    Column(modifier = Modifier
        .fillMaxSize()
        .dragAndDropTarget(
            shouldStartDragAndDrop = { true },
            target = remember(state) { fileOpenDragAndDropTarget(state) },
        )
    ) {
        // ---- main row: preview (flexible) + control panel (fixed width) ----
        Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The weight gives the preview whatever width is left after the 1dp divider and the
            // 380dp panel. For example, a 1200dp window gives the preview 1200 - 1 - 380 = 819dp.
            PreviewCanvas(state = state, modifier = Modifier.weight(1f).fillMaxHeight())

            // vertical divider
            Box(
                Modifier.fillMaxHeight().width(1.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant)
            )

            // ---- control panel ----
            Column(
                modifier = Modifier
                    .width(CONTROL_PANEL_WIDTH)
                    .fillMaxHeight()
                    .padding(12.dp)
            ) {
                // The scrolling column and the VerticalScrollbar share this state, which keeps the
                // scrollbar in step with the content.
                val scrollState = rememberScrollState()

                // The weight makes this box take only the height left over after FooterPanel, so
                // the footer stays pinned while the sections above it scroll.
                Box(modifier = Modifier.weight(1f)) {
                    Column(
                        modifier            = Modifier
                            .fillMaxHeight()
                            .verticalScroll(scrollState),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Only one message is shown, and state.lastError wins over this one.
                        // Otherwise the error comes from whichever licensing path matches the
                        // distribution channel: the Apple in-app purchase manager for the App
                        // Store build, or the license manager's background validation for any
                        // other channel.
                        val controlError = if (state.distributionChannel == DistributionChannel.MACOS_APP_STORE) {
                            state.appleIapManager.lastError
                        } else {
                            state.licenseManager.backgroundValidationError
                        }
                        (state.lastError ?: controlError)?.let { message ->
                            Text(
                                message,
                                modifier = Modifier.padding(bottom = 8.dp),
                                color = MaterialTheme.colorScheme.error
                            )
                        }

                        // ---- Layout Settings ----
                        SectionCard("Layout Settings") {
                            // showOpenFileDialog returns null on cancel, so openFile runs only for
                            // a file that was actually chosen. Generation is launched on
                            // Dispatchers.Swing so that the AWT save dialog runs on the event
                            // dispatch thread.
                            LayoutSettingsPanel(state,
                                onOpenFile   = {
                                    showOpenFileDialog(windowOwner)?.let(state::openFile)
                                },
                                onGenerateGCode = { coroutineScope.launch(Dispatchers.Swing) { showGenerateGCodeDialog(windowOwner, state) } },
                                modifier     = Modifier.fillMaxWidth()
                            )
                        }

                        // ---- Power Settings ----
                        SectionCard("Power Settings") {
                            PowerSettingsPanel(state, Modifier.fillMaxWidth())
                        }

                        // ---- G-Code Configuration ----
                        Column(modifier = Modifier.fillMaxWidth()) {
                            GCodeConfigHeader(state)

                            // The form is composed only while it is visible or animating, so it is
                            // not part of the layout while collapsed.
                            AnimatedVisibility(
                                visible = state.gcodeConfigExpanded,
                                enter   = expandVertically() + fadeIn(),
                                exit    = shrinkVertically() + fadeOut()
                            ) {
                                SectionCard(title = null, modifier = Modifier.padding(top = 6.dp)) {
                                    GCodeConfigForm(state, Modifier.fillMaxWidth())
                                }
                            }
                        }
                    }

                    // The scrollbar is aligned over the right edge of the same box rather than
                    // placed beside it, so it takes no width from the sections.
                    VerticalScrollbar(
                        adapter  = rememberScrollbarAdapter(scrollState),
                        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                    )
                }

                // The footer buttons only set flags; the popups themselves are drawn at the end of
                // MainScreen.
                FooterPanel(
                    state = state,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    onLicensedClick = { state.showLicensedPopup = true },
                    onAttributionsClick = { state.showAttributionsPopup = true }
                )
            }
        }

        // ---- purchase footer banner (shown when cutoff is exceeded) ----
        if (!state.purchased && state.exceedsFreeCutoff) {
            // The banner appears only when both conditions hold: the app is not purchased and the
            // free cutoff is exceeded.
            PurchaseFooter(
                onBuyClick = { state.showPurchasePopup = true },
                modifier   = Modifier.fillMaxWidth()
            )
        }
    }

    // The dialog stays up while a layout request is pending. Dismissing it resolves the request
    // with BoardLayoutChoice.None, so the request is never left hanging. onChooseFile hands back
    // the chosen file's text, or null if the picker was cancelled.
    state.pendingGerberBoardLayout?.let {
        GerberBoardLayoutDialog(
            onChooseFile = {
                showOpenFileDialog(
                    owner = windowOwner,
                    title = "Choose Mechanical Layer",
                    categories = listOf("PCB" to GERBER_EXTENSIONS),
                    includeAllFilesOption = false,
                )?.readText()
            },
            onResolve = state::resolveGerberBoardLayout,
            onDismiss = { state.resolveGerberBoardLayout(BoardLayoutChoice.None) },
        )
    }

    // Popups come after the main Column so they are drawn over it. The purchase popup matches the
    // distribution channel, following the same split used for the error message above.
    if (state.showPurchasePopup) {
        if (state.distributionChannel == DistributionChannel.MACOS_APP_STORE) {
            AppleIapPurchasePopup(
                state       = state,
                onDismiss   = { state.showPurchasePopup = false },
            )
        } else {
            PurchasePopup(
                state       = state,
                onDismiss   = { state.showPurchasePopup = false },
            )
        }
    }
    // This popup, like the two after it, is shown while its flag is true, and its onDismiss clears
    // that flag.
    if (state.showLicensedPopup) {
        LicensedPopup(
            state = state,
            onDismiss = { state.showLicensedPopup = false },
        )
    }
    if (state.showAttributionsPopup) {
        AttributionsPopup(onDismiss = { state.showAttributionsPopup = false })
    }
    if (state.showPurchaseSuccessPopup) {
        PurchaseSuccessPopup(onDismiss = { state.showPurchaseSuccessPopup = false })
    }
}

/**
 * shouldStartDragAndDrop accepts every drag, so this target is where non-file drops get rejected.
 */
private fun fileOpenDragAndDropTarget(state: AppState): DragAndDropTarget = object : DragAndDropTarget {
    @OptIn(ExperimentalComposeUiApi::class)
    override fun onDrop(event: DragAndDropEvent): Boolean {
        // Only the first dropped file is opened. A drag that is not a file list, or a list with no
        // files, returns false to reject the drop.
        val path = (event.dragData() as? DragData.FilesList)?.readFiles()?.firstOrNull()
            ?: return false
        // For example, "file:/tmp/a.svg" is parsed as a URI, which also decodes escapes such as
        // %20, while "/tmp/a.svg" is used as it is.
        state.openFile(dragAndDropPathToFile(path))
        return true
    }
}

// Dropped paths may arrive either as "file:" URIs or as plain paths.
private fun dragAndDropPathToFile(raw: String): File =
    if (raw.startsWith("file:")) File(URI(raw)) else File(raw)

// -----------------------------------------------------------------------
// File picker dialog (NativeFileDialog, falling back to a window-parented
// java.awt.FileDialog)
// -----------------------------------------------------------------------

private fun showOpenFileDialog(
    owner: Frame,
    title: String = "Open Graphics",
    categories: List<Pair<String, Set<String>>> = OPEN_GRAPHICS_FILE_TYPE_CATEGORIES,
    includeAllFilesOption: Boolean = true,
): File? {
    // The native dialog is used only when it reported no load error. It gets the named categories,
    // so it can offer separate filters.
    if (NativeFileDialog.loadError == null) {
        return NativeFileDialog.chooseOpenFile(title, categories, includeAllFilesOption)
    }
    // The AWT dialog has no named filters, so it accepts the extensions of every category.
    val extensions = categories.flatMap { it.second }.toSet()

    val dlg = FileDialog(owner, title, FileDialog.LOAD)
    // The extension is the text after the last dot, lowercased, so "Logo.PNG" is checked as "png".
    // A name with no dot yields an empty string.
    dlg.setFilenameFilter { _, name ->
        name.substringAfterLast('.', "").lowercase() in extensions
    }
    // The AWT FileDialog is modal, so this call blocks until the user closes it.
    dlg.isVisible = true
    // A null directory or file means the dialog was cancelled.
    val dir  = dlg.directory ?: return null
    val file = dlg.file      ?: return null
    return File(dir, file)
}

/**
 * The AWT fallback merges every set here, so only the native dialog sees these as separate named
 * filters.
 */
private val OPEN_GRAPHICS_FILE_TYPE_CATEGORIES =
    listOf(
        "All supported files" to SUPPORTED_OPEN_EXTENSIONS,
        "Stereolithography" to setOf("stl"),
        "Vector" to setOf("svg"),
        "PCB" to GERBER_EXTENSIONS,
        "Pictures" to RASTER_EXTENSIONS,
    )

// -----------------------------------------------------------------------
// Save file dialog — writes the generated G-code to the chosen file
// -----------------------------------------------------------------------

private suspend fun showGenerateGCodeDialog(
    owner: Frame,
    state: AppState,
) {
    val dlg = FileDialog(owner, "Generate G-code", FileDialog.SAVE)
    // The suggested name swaps the text after the last dot for ".gcode", so "logo.svg" becomes
    // "logo.gcode". A name with no dot keeps its whole text, and no open file gives
    // "output.gcode".
    dlg.file = "${state.fileName?.substringBeforeLast('.') ?: "output"}.gcode"
    dlg.isVisible = true

    // Cancelling the dialog leaves both lastError and the disk untouched.
    val dir = dlg.directory ?: return
    val fileName = dlg.file ?: return

    // Clearing the error first means a successful save removes the message from an earlier
    // failure.
    state.lastError = null
    // A bad template (IllegalArgumentException) or a failed write (IOException) is shown as the
    // error.
    try {
        // The G-code text is built before writeText opens the file, so a template error creates no
        // file. An IOException can still leave a partly written file behind.
        File(dir, fileName).writeText(state.generateGCodeText())
    } catch (e: IllegalArgumentException) {
        // When the exception has no message, its toString is shown instead, so the error text is
        // never empty.
        state.lastError = e.message ?: e.toString()
    } catch (e: IOException) {
        state.lastError = e.message ?: e.toString()
    }
}
