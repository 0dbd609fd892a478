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
import com.zenrarex.jvelaser.app.ui.desktopBodyStyle
import java.awt.Desktop
import java.awt.Frame
import java.io.File
import javax.swing.UIManager

fun main(args: Array<String>) {
    runCatching {
        // Use the system-default Swing look and feel; failures are ignored.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
    }

    val appState = AppState()
    // The handler is registered before the command-line file is opened, and both end in the same
    // openFile() call.
    registerMacOpenFileHandler(appState)
    // Only the first argument is used; any further arguments are ignored.
    args.firstOrNull()?.let { appState.openFile(File(it)) }

    application {
        // With no open file, the title is just the application name.
        val title = appState.fileName?.let { "$it – JVElaser" } ?: "JVElaser"
        Window(onCloseRequest = ::exitApplication, title = title) {
            val isDark = isSystemInDarkTheme()
            MaterialTheme(
                colorScheme = if (isDark) desktopDarkColorScheme() else desktopColorScheme(),
                typography = desktopTypography(),
            ) {
                CompositionLocalProvider(
                    // Compact density (not touch-grade).
                    LocalMinimumInteractiveComponentSize provides 0.dp,
                    LocalTextStyle provides desktopBodyStyle,
                ) {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        // The AWT window behind this Compose Window is passed on as a Frame.
                        MainScreen(appState, this@Window.window as Frame)
                    }
                }
            }
        }
    }
}

/**
 * If Desktop is supported on this platform and the open-file action is
 * available, files opened through the OS (e.g. dropped on the macOS Dock
 * icon) land here. The first file is passed through the same openFile()
 * path the command-line argument follows.
 */
private fun registerMacOpenFileHandler(appState: AppState) {
    if (!Desktop.isDesktopSupported()) return
    val desktop = Desktop.getDesktop()
    if (!desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) return
    // Only the first file of each open event is used; any others are dropped.
    desktop.setOpenFileHandler { event ->
        event.files.firstOrNull()?.let { appState.openFile(it) }
    }
}
