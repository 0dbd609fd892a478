package com.zenrarex.jvelaser.app

import java.io.File

/**
 * Native macOS open-file dialog backed by a JNI dylib.
 *
 * The dylib is loaded from an absolute path: first an optional override
 * (**`jvelaser.fileDialogDylibPath`**), then **`compose.application.resources.dir`**,
 * finally **`resources/macos-arm64/...`** for dev.
 *
 * [loadError] holds the failure when loading the library fails.
 */
object NativeFileDialog {
    private const val DYLIB_PATH_PROPERTY = "jvelaser.fileDialogDylibPath"
    private const val DYLIB_FILENAME = "libjvelaser_filedialog.dylib"
    private const val DEFAULT_DEV_DYLIB_PATH =
        "resources/macos-arm64/libjvelaser_filedialog.dylib"

    /** Set by Compose Desktop for the packaged application's resources. */
    private const val COMPOSE_RESOURCES_DIR_PROPERTY = "compose.application.resources.dir"

    /**
     * Runs once, when the object is first accessed. A null result means the library loaded.
     * Otherwise the external call below is not linked.
     */
    val loadError: Throwable? = runCatching {
        val explicitPath = System.getProperty(DYLIB_PATH_PROPERTY)
        val composeResourcesDir = System.getProperty(COMPOSE_RESOURCES_DIR_PROPERTY)
        val chosenPath = when {
            explicitPath != null -> explicitPath
            composeResourcesDir != null ->
                File(composeResourcesDir, DYLIB_FILENAME).absolutePath
            else -> DEFAULT_DEV_DYLIB_PATH
        }
        // System.load needs an absolute path. The dev default is relative, so it resolves against
        // the working directory.
        System.load(File(chosenPath).absolutePath)
    }.exceptionOrNull()

    /**
     * Shows the native open-file dialog filtered to [extensions].
     * Returns the selected file, or null if none was chosen.
     */
    fun chooseOpenFile(title: String, extensions: Set<String>): File? {
        // For example, setOf("svg", "png") becomes "svg,png". An empty set passes an empty string.
        val path = nativeChooseOpenFile(title, extensions.joinToString(","))
        return path?.let { File(it) }
    }

    private external fun nativeChooseOpenFile(title: String, extensionsCsv: String): String?
}
