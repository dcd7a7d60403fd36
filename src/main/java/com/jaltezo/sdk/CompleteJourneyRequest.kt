/*
 * Sends the complete-journey request for the current journey id as a multipart POST with a bearer
 * token, and suspends until the response handler resumes the coroutine. If polling is not active
 * afterwards, the journey callback is told of completion on the main thread and the SDK is
 * unloaded. A JalteZoSDKError from the request goes to onError instead.
 */
package com.jaltezo.sdk

import app.journey.api.CompleteJourneyHandler
import app.journey.api.JaltezoSdkFlagPart
import app.journey.api.JourneyIdDataPart
import app.journey.api.RemoteResponseDeserializer

import com.github.kittinunf.fuel.core.requests.upload
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson
import com.jaltezo.common.Constants
import com.jaltezo.common.log.Log
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.RemoteResponse

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CompleteJourneyRequest() {
    try {
        val journeyId = JalteZo.journeyInfo.journeyId

        Log.recordMethod()

        // The RemoteResponse is discarded, and resuming only lets execution go on. A
        // JalteZoSDKError thrown from here skips the completion steps below.
        suspendCoroutine<RemoteResponse> { continuation ->
            val request = Constants.COMPLETE_JOURNEY_URL.httpPost()
            // 60000 ms, that is 60 seconds, is used for both the connect timeout and the read
            // timeout.
            val requestTimeoutInMs = 60000

            request.timeout(requestTimeoutInMs)
            request.timeoutRead(requestTimeoutInMs)
            val uploadRequest = request.upload()
                .add(JourneyIdDataPart(journeyId))
                .add(JaltezoSdkFlagPart)

            uploadRequest.header("authorization", "Bearer ${JalteZo.authorizationToken}")

            val responseHandler = CompleteJourneyHandler(continuation)
            val deserializer = RemoteResponseDeserializer(Gson())
            uploadRequest.response(deserializer, responseHandler)
        }

        // When polling is active, neither the completion callback nor the unload runs here.
        val isPolling = JalteZo.isPollingActive
        if (!isPolling) {
            // Switch the execution context to the main thread
            withContext(Dispatchers.Main) {
                JalteZo.journeyCallback?.onJourneyCompleted(
                    JalteZo.journeyInfo,
                    true
                )
                JalteZo.unloadSDKInternal()
            }
        }
    }
    catch (e: JalteZoSDKError) {
        // Only JalteZoSDKError is caught; any other exception propagates to the caller.
        withContext(Dispatchers.Main) {
            JalteZo.journeyCallback?.onError(e)
        }
    }
}
