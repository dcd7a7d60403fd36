/*
 * Posts a step confirmation as multipart form data with a bearer token and suspends until the
 * confirmation handler resumes the coroutine. The response value is not used. A JalteZoSDKError
 * goes to the journey callback's onError, and other exceptions reach the caller.
 */
package com.jaltezo.sdk

import app.journey.api.JourneyIdPart
import app.journey.api.ConfirmStepDeserializer
import app.journey.api.SdkFlagPart
import app.journey.api.StepConfirmHandler
import app.journey.api.StepIdPart

import com.github.kittinunf.fuel.core.requests.upload
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson
import com.jaltezo.common.Constants
import com.jaltezo.common.log.Log
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.RemoteResponse

import kotlin.coroutines.suspendCoroutine

internal suspend fun ConfirmStepRequest(stepId: String) {
    Log.recordMethod()

    try {
        suspendCoroutine<RemoteResponse> { continuation ->
            val request = Constants.CONFIRM_STEP_URL.httpPost()
            // 60000 ms (60 seconds) is used for both the connect timeout and the read timeout.
            val requestTimeoutInMs = 60000

            request.timeout(requestTimeoutInMs)
            request.timeoutRead(requestTimeoutInMs)
            val uploadRequest = request.upload()
                .add(JourneyIdPart)
                .add(StepIdPart(stepId))
                .add(SdkFlagPart)

            uploadRequest.header("authorization", "Bearer ${JalteZo.authorizationToken}")

            // Unlike the completion request, this handler also gets the step id along with the
            // continuation.
            val responseHandler = StepConfirmHandler(stepId, continuation)
            val deserializer = ConfirmStepDeserializer(Gson())
            uploadRequest.response(deserializer, responseHandler)
        }
    } catch (e: JalteZoSDKError) {
        // Launched on the main thread, so the error is reported there.
        JalteZo.journeyCallback?.onError(e)
    }
}
