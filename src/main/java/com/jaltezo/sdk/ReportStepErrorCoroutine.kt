package com.jaltezo.sdk

import com.jaltezo.sdk.data.models.JalteZoSDKError

/**
 * Passes a step error to the same journey callback, if one is registered.
 */
suspend fun reportStepErrorCoroutine(error: JalteZoSDKError) {
    JalteZo.journeyCallback?.onError(error)
}
