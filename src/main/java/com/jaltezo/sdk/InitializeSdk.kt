/*
 * Authenticates the app token, records the outcome as the SDK state and announces it to the
 * handler registered under SDKInitializationState. The callback is called only on failure, and
 * success is reported only through that handler.
 */
package com.jaltezo.sdk

import app.jaltezo.ui.SdkAuthenticator
import app.journey.nav.EventHandlerRegistry

import com.jaltezo.sdk.data.models.JalteZoSDKError

internal suspend fun InitializeSdk(appToken: String, callback: (JalteZoSDKError) -> Unit) {
    try {
        val response = SdkAuthenticator.authenticate(appToken)
        // A null response and a null or empty token are both treated as failure, with error code
        // 44.
        if (response?.authorizationToken.isNullOrEmpty()) {
            val error = JalteZoSDKError(
                44,
                "An unexpected error occurred at server side while processing the request. Please contact technical support for further assistance."
            )

            JalteZo.initializerError = error
            val state = JalteZo.SDKInitializationState.ERROR
            JalteZo.sdkState = state
            callback(error)
            // Notify the handler registered for initialization state changes
            EventHandlerRegistry.handlers[JalteZo.SDKInitializationState::class]?.invoke(state)

        } else {
            val state = JalteZo.SDKInitializationState.INITIALIZED
            JalteZo.sdkState = state
            EventHandlerRegistry.handlers[JalteZo.SDKInitializationState::class]?.invoke(state)
        }

    } catch (error: Throwable) {
        val state = JalteZo.SDKInitializationState.ERROR
        JalteZo.sdkState = state
        // A JalteZoSDKError keeps its own code, while any other throwable is wrapped with code 44
        // and its own message, which may be null.
        val e = error as? JalteZoSDKError ?: JalteZoSDKError(
            44,
            error.message
        )
        JalteZo.initializerError = e
        callback(e)
        EventHandlerRegistry.handlers[JalteZo.SDKInitializationState::class]?.invoke(state)
    }
}
