package com.zenrarex.jvelaser.app.licensing

private const val TRUSTED_HOURS = 24.0       // fully trusted: < 24h
private const val REVALIDATE_HOURS = 168.0   // must re-validate online: >= 168h (7d)
private const val INVALID_INSTANCE_ID_SENTINEL = "invalid-instance-id"

/**
 * Splits freshness into three levels (see [LicenseFreshness]). A negative age (a validation time
 * in the future) is classified as [LicenseFreshness.STALE_DONT_TRUST].
 */
fun classifyFreshness(nowEpochSeconds: Long, validatedOnEpochSeconds: Long): LicenseFreshness {
    val ageSeconds = nowEpochSeconds - validatedOnEpochSeconds
    // Dividing by 3600.0 keeps fractional hours: 86399 s is 23.9997 h and stays TRUSTED, while
    // 86400 s is 24.0 h and becomes STALE_BUT_TRUST.
    val ageHours = ageSeconds / 3600.0
    return when {
        // This check comes first; otherwise a future timestamp would count as TRUSTED.
        ageHours < 0.0 -> LicenseFreshness.STALE_DONT_TRUST
        ageHours < TRUSTED_HOURS -> LicenseFreshness.TRUSTED
        ageHours < REVALIDATE_HOURS -> LicenseFreshness.STALE_BUT_TRUST
        else -> LicenseFreshness.STALE_DONT_TRUST
    }
}
