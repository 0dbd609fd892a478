package com.zenrarex.jvelaser.app.licensing

/**
 * Distribution channel of the running binary.
 */
enum class DistributionChannel {
    /**
     * Every OS not recognised as macOS maps here, not only Windows.
     */
    WINDOWS,
    MACOS_STANDALONE,
    MACOS_APP_STORE,
}
