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
import androidx.compose.foundation.rememberScrollbarAdapter2
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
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
import java.net.URI

import javax.swing.JFileChooser
import javax.swing.filechooser.FileFilter
import javax.swing.filechooser.FileNameExtensionFilter

import kotlinx.coroutines.launch

private val CONTROL_PANEL_WIDTH = 380.dp

@Composable
fun MainScreen(state: AppState, windowOwner: Frame) {
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize()
            .dragAndDropTarget(
                shouldStartDragAndDrop = { true },
                target = remember(state) { fileOpenDragAndDropTarget(state) },
            ),
    ) {
        Row(Modifier.weight(1f).fillMaxWidth()) {
            PreviewCanvas(
                state = state,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            // A 1dp divider between the preview and the controls.
            Box(Modifier.fillMaxHeight().width(1.dp).background(MaterialTheme.colorScheme.outlineVariant))
            Column(
                Modifier.width(CONTROL_PANEL_WIDTH).fillMaxHeight().padding(12.dp),
            ) {
                val controlScroll = rememberScrollState()
                // Weighting the scroll area lets the footer keep its natural height at the bottom
                // of the panel.
                Box(Modifier.weight(1f)) {
                    Column(
                        Modifier.fillMaxHeight().verticalScroll(controlScroll),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The App Store build reports purchase errors from the Apple IAP manager,
                        // other builds report background license validation errors. An error set
                        // on state.lastError always takes precedence over either.
                        val displayError = if (state.distributionChannel == DistributionChannel.MACOS_APP_STORE) {
                            state.appleIapManager.lastError
                        } else {
                            state.licenseManager.backgroundValidationError
                        }
                        (state.lastError ?: displayError)?.let { error ->
                            Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = 8.dp))
                        }

                        SectionCard("Layout Settings") {
                            LayoutSettingsPanel(
                                state = state,
                                onOpenFile = {
                                    showOpenFileDialog(windowOwner)?.let { state.openFile(it) }
                                },
                                onSaveGCode = {
                                    scope.launch { showGenerateGCodeDialog(windowOwner, state) }
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        SectionCard("Power Settings") {
                            PowerSettingsPanel(state, modifier = Modifier.fillMaxWidth())
                        }
                        Column(Modifier.fillMaxWidth()) {
                            GCodeConfigHeader(state)
                            AnimatedVisibility(
                                visible = state.gcodeConfigExpanded,
                                enter = expandVertically() + fadeIn(),
                                exit = shrinkVertically() + fadeOut(),
                            ) {
                                SectionCard(null, modifier = Modifier.padding(top = 6.dp)) {
                                    GCodeConfigForm(state, modifier = Modifier.fillMaxWidth())
                                }
                            }
                        }
                    }
                    // The scrollbar is drawn over the right edge of the scrolling column inside
                    // the same Box.
                    VerticalScrollbar(
                        adapter = rememberScrollbarAdapter2(controlScroll),
                        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    )
                }

                FooterPanel(
                    state = state,
                    onShowLicensed = { state.showLicensedPopup = true },
                    onShowAttributions = { state.showAttributionsPopup = true },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
            }
        }

        // The purchase footer appears only for unpurchased copies whose current job exceeds the
        // free cutoff.
        if (!state.purchased && state.exceedsFreeCutoff) {
            PurchaseFooter(onBuy = { state.showPurchasePopup = true }, modifier = Modifier.fillMaxWidth())
        }
    }

    // A local copy keeps the null check and the dialog on the same value.
    val boardLayout = state.pendingGerberBoardLayout
    if (boardLayout != null) {
        GerberBoardLayoutDialog(
            loadSmdHint = {
                showOpenFileDialog(
                    owner = windowOwner,
                    title = "Choose Mechanical Layer",
                    categories = listOf("PCB" to GERBER_EXTENSIONS),
                    includeAllFilesOption = false,
                )?.readText()
            },
            onCancel = { state.resolveGerberBoardLayout(BoardLayoutChoice.None) },
            onConfirm = { state.resolveGerberBoardLayout(it) },
        )
    }

    if (state.showPurchasePopup) {
        if (state.distributionChannel == DistributionChannel.MACOS_APP_STORE) {
            AppleIapPurchasePopup(state = state, onDismiss = { state.showPurchasePopup = false })
        } else {
            PurchasePopup(state = state, onDismiss = { state.showPurchasePopup = false })
        }
    }
    if (state.showLicensedPopup) {
        LicensedPopup(state = state, onDismiss = { state.showLicensedPopup = false })
    }
    if (state.showAttributionsPopup) {
        AttributionsPopup(onDismiss = { state.showAttributionsPopup = false })
    }
    if (state.showPurchaseSuccessPopup) {
        PurchaseSuccessPopup(onDismiss = { state.showPurchaseSuccessPopup = false })
    }
}

private fun fileOpenDragAndDropTarget(state: AppState) =
    object : DragAndDropTarget {
        override fun onDrop(event: DragAndDropEvent): Boolean {
            // Drags that carry no file list are declined. From a multi-file drop only the first
            // entry is opened, and an empty list is also declined.
            val uris = (event.dragData() as? DragData.FilesList)?.readFiles() ?: return false
            val path = uris.firstOrNull() ?: return false
            state.openFile(dragAndDropPathToFile(path))
            return true
        }
    }

// Dropped entries may arrive either as file: URIs or as plain paths.
private fun dragAndDropPathToFile(raw: String): File =
    if (raw.startsWith("file:")) {
        // File(URI) decodes percent-escapes such as %20, and it throws IllegalArgumentException
        // for a URI that is not an absolute, hierarchical file URI.
        File(URI(raw))
    } else {
        File(raw)
    }

private fun showOpenFileDialog(
    owner: Frame,
    title: String = "Open Graphics",
    categories: List<Pair<String, Set<String>>> = OPEN_GRAPHICS_FILE_TYPE_CATEGORIES,
    includeAllFilesOption: Boolean = true,
): File? {
    // The native dialog is used whenever it loaded without error. The Swing chooser below is only
    // the fallback.
    if (NativeFileDialog.loadError == null) {
        return NativeFileDialog.chooseOpenFile(title, categories, includeAllFilesOption)
    }

    val chooser = JFileChooser()
    chooser.dialogTitle = title
    // Swing's built-in accept-all filter is turned off so the custom "All files" entry comes last
    // and a listed category becomes the default.
    chooser.isAcceptAllFileFilterUsed = false

    categories.forEach { (label, extensions) ->
        chooser.addChoosableFileFilter(
            FileNameExtensionFilter(fileTypeFilterLabel(label, extensions), *extensions.toTypedArray()),
        )
    }

    if (includeAllFilesOption) {
        chooser.addChoosableFileFilter(object : FileFilter() {
            override fun accept(f: File): Boolean = true

            override fun getDescription(): String = "All files (*.*)"
        })
    }
    // The first category becomes the initial filter. With an empty categories list and
    // includeAllFilesOption false there is no filter at all, and first() throws.
    chooser.fileFilter = chooser.choosableFileFilters.first()
    return if (chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

/**
 * For example, "Vector" with setOf("svg") gives "Vector (*.svg)".
 */
private fun fileTypeFilterLabel(label: String, extensions: Set<String>): String =
    "$label (${extensions.joinToString(", ") { "*.$it" }})"

private val OPEN_GRAPHICS_FILE_TYPE_CATEGORIES =
    listOf(
        "All supported files" to SUPPORTED_OPEN_EXTENSIONS,
        "Stereolithography" to setOf("stl"),
        "Vector" to setOf("svg"),
        "PCB" to GERBER_EXTENSIONS,
        "Pictures" to RASTER_EXTENSIONS,
    )

private suspend fun showGenerateGCodeDialog(owner: Frame, state: AppState) {
    val dialog = FileDialog(owner, "Generate G-code", FileDialog.SAVE)
    // Only the last extension is replaced, so "board.v2.svg" becomes "board.v2.gcode". A name
    // without a dot gets ".gcode" appended, and no open file gives "output.gcode".
    dialog.file = state.fileName?.substringBeforeLast('.')?.let { "$it.gcode" } ?: "output.gcode"
    // FileDialog is modal, so this call blocks until the dialog closes. On cancel, directory and
    // file are null and nothing is written.
    dialog.isVisible = true
    val directory = dialog.directory ?: return
    val file = dialog.file ?: return
    // The previous error is cleared first, so a successful save leaves no stale message on screen.
    state.lastError = null
    try {
        File(directory, file).writeText(state.generateGCodeText())
    } catch (e: IllegalArgumentException) {
        state.lastError = e.message ?: e.toString()
    }
}
