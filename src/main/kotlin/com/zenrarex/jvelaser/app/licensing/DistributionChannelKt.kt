package com.zenrarex.jvelaser.app.licensing

const val MAC_APP_STORE_PROPERTY = "app.distributionChannel"

const val MAC_APP_STORE_PROPERTY_VALUE = "macAppStore"

/**
 * Classifies the running build from its OS and the [MAC_APP_STORE_PROPERTY] system property.
 * [osName] and [isMacAppStoreBuild] default to the live process values.
 */
fun currentDistributionChannel(
    osName: String = System.getProperty("os.name") ?: "",
    isMacAppStoreBuild: Boolean = System.getProperty(MAC_APP_STORE_PROPERTY) == MAC_APP_STORE_PROPERTY_VALUE,
): DistributionChannel {
    val lower = osName.lowercase()
    // Substring match on the lowercased name, e.g. "Mac OS X" contains "mac".
    val isMac = "mac" in lower || "darwin" in lower
    return when {
        // Non-mac systems become WINDOWS even when the store flag is set.
        !isMac -> DistributionChannel.WINDOWS
        isMacAppStoreBuild -> DistributionChannel.MACOS_APP_STORE
        else -> DistributionChannel.MACOS_STANDALONE
    }
}
