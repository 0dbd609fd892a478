package com.zenrarex.jvelaser.app.licensing

/** How fresh the last successful validation is. */
enum class LicenseFreshness {
    /** Under 24h since the last successful validation. */
    TRUSTED,

    /** From 24h up to (not including) 7 days since the last successful validation. */
    STALE_BUT_TRUST,

    /** 7 days or more since the last successful validation, or a validation time in the future. */
    STALE_DONT_TRUST
}
