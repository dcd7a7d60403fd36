/*
 * Skips a journey step on the server, then reports the outcome to the host app on the main thread.
 * Success goes through notifyStepSkipped and an SDK error through reportStepErrorCoroutine.
 */
package com.jaltezo.sdk

import app.journey.api.JourneyRemoteRepository
import app.journey.api.JourneyStepProcessor
import com.jaltezo.sdk.data.models.JalteZoSDKError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun skipStepCoroutine(stepId: String) {
    try {
        // stepId is parsed to Int; a non-numeric or unknown id returns without any callback.
        val step = JalteZo.journeySteps?.find { it.stepId == stepId.toIntOrNull() } ?: return
        val client: JourneyRemoteRepository = JourneyStepProcessor()
        client.skipStep(step.stepId, step.stepType)

        // The skip is reported only after skipStep returns without throwing.
        withContext(Dispatchers.Main) {
            // The callback receives the caller's original string, so "07" is matched to step 7 yet
            // reported as "07".
            notifyStepSkipped(stepId)
        }
    } catch (error: JalteZoSDKError) {
        // Only JalteZoSDKError is caught; other exceptions propagate to the caller.
        withContext(Dispatchers.Main) {
            reportStepErrorCoroutine(error)
        }
    }
}
