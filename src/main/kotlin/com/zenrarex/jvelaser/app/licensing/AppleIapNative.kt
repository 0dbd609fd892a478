/*
 * Loads the native purchase library once, when the object is first touched, and keeps any failure
 * in loadError rather than letting it escape. Callers check loadError before using the external
 * functions, which start an operation or poll its status.
 */
package com.zenrarex.jvelaser.app.licensing

import java.io.File

internal object AppleIapNative {
    // Explicit path wins, then the packaged resources dir, then the development location.
    val loadError: Throwable? = runCatching {
        val explicitPath = System.getProperty(DYLIB_PATH_PROPERTY)
        val composeResourcesDir = System.getProperty(COMPOSE_RESOURCES_DIR_PROPERTY)
        val path = explicitPath
            ?: composeResourcesDir?.let { File(it, DYLIB_FILENAME).absolutePath }
            ?: DEFAULT_DEV_DYLIB_PATH
        // System.load requires an absolute path, so relative paths such as the development default
        // resolve against the working directory.
        System.load(File(path).absolutePath)
    }.exceptionOrNull()

    external fun nativeStartPurchase(productId: String)

    external fun nativeStartRestore()

    external fun nativeCheckEntitlement(productId: String)

    external fun nativePollStatus(): String

    private const val DYLIB_PATH_PROPERTY = "jvelaser.iapDylibPath"
    private const val DYLIB_FILENAME = "libjvelaser_iap.dylib"
    private const val DEFAULT_DEV_DYLIB_PATH = "resources/macos-arm64/libjvelaser_iap.dylib"
    private const val COMPOSE_RESOURCES_DIR_PROPERTY = "compose.application.resources.dir"
}
