/*
 * Starts the desktop app: it sets the Swing look and feel, then creates one AppState that is
 * shared by the command-line argument, the desktop open-file handler and the Compose window. The
 * state exists and the handler is registered before the window is composed, so a file can already
 * be open when the window first shows. Closing the window disposes the state and then exits the
 * application.
 */
package com.zenrarex.jvelaser.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

import com.zenrarex.jvelaser.app.ui.DesktopBodyStyle

import java.io.File
import javax.swing.UIManager

fun main(args: Array<String>) {
    runCatching {
        // Use the system-default Swing look and feel; failures are ignored.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
    }

    val state = AppState()
    registerMacOpenFileHandler(state)
    // Only the first argument is treated as a path; any others are ignored, and with no arguments
    // no file is opened.
    args.firstOrNull()?.let { state.openFile(File(it)) }

    application {
        // With fileName "cut.svg" the title is "cut.svg – JVElaser"; with a null fileName it is
        // just "JVElaser".
        val title = state.fileName?.let { "$it – JVElaser" } ?: "JVElaser"
        Window(
            // The purchase backends are released before the application exits.
            onCloseRequest = { state.dispose(); exitApplication() },
            title = title,
        ) {
            MaterialTheme(
                colorScheme = if (isSystemInDarkTheme()) desktopDarkColorScheme() else desktopColorScheme(),
                typography = desktopTypography(),
            ) {
                // No minimum interactive component size on desktop.
                CompositionLocalProvider(
                    LocalMinimumInteractiveComponentSize provides 0.dp,
                    LocalTextStyle provides DesktopBodyStyle,
                ) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background,
                    ) {
                        // `window` is the AWT window of this Window scope.
                        MainScreen(state, window)
                    }
                }
            }
        }
    }
}

/**
 * Opens the first file the desktop delivers through the APP_OPEN_FILE event,
 * when the platform supports it.
 */
private fun registerMacOpenFileHandler(state: AppState) {
    // Each unsupported case returns early and installs no handler; files can then only be opened
    // from the argument or from within the UI.
    if (!java.awt.Desktop.isDesktopSupported()) return
    val desktop = java.awt.Desktop.getDesktop()
    if (!desktop.isSupported(java.awt.Desktop.Action.APP_OPEN_FILE)) return
    // Only the first delivered file is opened, and an empty file list does nothing.
    desktop.setOpenFileHandler { e ->
        e.files.firstOrNull()?.let { state.openFile(it) }
    }
}
