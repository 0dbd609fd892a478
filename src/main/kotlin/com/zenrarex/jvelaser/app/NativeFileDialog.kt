package com.zenrarex.jvelaser.app

import java.io.File

/**
 * Native, system-styled file pickers.
 *
 *  - **macOS**: backed by `libjvelaser_filedialog.dylib`.
 *  - **Windows**: backed by `jvelaser_filedialog.dll`.
 *
 * If the native library cannot be loaded, [loadError] holds the failure.
 */
object NativeFileDialog {

    /**
     * A missing os.name reads as "", so any non-Windows system takes the macOS paths.
     */
    private val isWindows = System.getProperty("os.name", "")
        .startsWith("Windows")

    private val NATIVE_LIB_FILENAME = if (isWindows)
        "jvelaser_filedialog.dll"
    else
        "libjvelaser_filedialog.dylib"

    private val DEFAULT_DEV_LIB_PATH = if (isWindows)
        "resources/windows-x64/$NATIVE_LIB_FILENAME"
    else
        "resources/macos-arm64/$NATIVE_LIB_FILENAME"

    private const val NATIVE_LIB_PATH_PROPERTY = "jvelaser.fileDialogDylibPath"

    /**
     * System property holding the resources directory of the packaged
     * Compose Desktop application. Used when no explicit library path
     * is given.
     */
    private const val COMPOSE_RESOURCES_DIR_PROPERTY = "compose.application.resources.dir"

    /**
     * Lookup order: the explicit property, then the Compose resources directory, then the
     * development path. A load failure is stored, not thrown, so initializing this object never
     * fails.
     */
    val loadError: Throwable? = runCatching {
        val explicit = System.getProperty(NATIVE_LIB_PATH_PROPERTY)
        val composeDir = System.getProperty(COMPOSE_RESOURCES_DIR_PROPERTY)
        val path = explicit
            ?: composeDir?.let { File(it, NATIVE_LIB_FILENAME).absolutePath }
            ?: DEFAULT_DEV_LIB_PATH
        // System.load needs an absolute path; a relative development path resolves against the
        // working directory.
        System.load(File(path).absolutePath)
    }.exceptionOrNull()

    /**
     * Show the OS-native "open file" dialog. On macOS, passes the distinct
     * extensions of all [categories] as a comma separated list. On Windows,
     * passes one label and one `*.ext;*.ext` pattern per category, plus an
     * "All files" category when [includeAllFilesOption] is set.
     */
    fun chooseOpenFile(
        title: String,
        categories: List<Pair<String, Set<String>>>,
        includeAllFilesOption: Boolean = true,
    ): File? {
        return if (isWindows) {
            val all = if (includeAllFilesOption)
                // "*" becomes "*.*" in the pattern below.
                categories + ("All files" to setOf("*"))
            else categories
            val labels = all.map { it.first }.toTypedArray()
            // For example, ("Images", {png, jpg}) becomes "*.png;*.jpg".
            val patterns = all.map { (_, exts) ->
                exts.joinToString(";") { "*." + (if (it == "*") "*" else it) }
            }.toTypedArray()
            val path = nativeChooseOpenFileWindows(title, labels, patterns)
            path?.let(::File)
        } else {
            // Labels and includeAllFilesOption are not used here. Shared extensions appear once:
            // [{png, jpg}, {png}] gives "png,jpg".
            val exts = categories.flatMap { it.second }.toSet().joinToString(",")
            val path = nativeChooseOpenFile(title, exts)
            path?.let(::File)
        }
    }

    private external fun nativeChooseOpenFile(title: String, extensionsCsv: String): String?

    private external fun nativeChooseOpenFileWindows(
        title: String,
        filterLabels: Array<String>,
        filterPatterns: Array<String>,
    ): String?
}
