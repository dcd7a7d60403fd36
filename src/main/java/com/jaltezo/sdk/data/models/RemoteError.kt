/*
 * Pairs a failure with the corrective action the user should take next.
 */
package com.jaltezo.sdk.data.models

data class RemoteError(
    val exception: Throwable,
    val nextAction: NextCorrectiveAction
)
