/*
 * A closed set of three validation outcomes, so when-expressions over it can be exhaustive.
 */
package com.zenrarex.jvelaser.app.licensing

sealed interface ValidateResult {
    data object Valid : ValidateResult
    data object Invalid : ValidateResult
    data object Inconclusive : ValidateResult
}
