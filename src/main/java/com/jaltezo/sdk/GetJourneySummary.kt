/*
 * Returns the journey summary through a callback and fetches it from the server only when
 * JalteZo.journeySummary holds none. Failures reach the callback as a null summary plus an error.
 */
package com.jaltezo.sdk

import app.journey.api.JourneyRemoteRepository
import app.journey.api.JourneyStepProcessor

import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JourneySummary

internal suspend fun GetJourneySummary(
    journeyId: String,
    callback: (JourneySummary?, JalteZoSDKError?) -> Unit
) {
    try {

        // The journeyId argument matters only on a cache miss, so a cached summary is returned
        // whatever id is passed.
        val summary = JalteZo.journeySummary.value ?: run {
            // Fetch the summary from the server when none is cached yet
            val journeyRemoteRepository: JourneyRemoteRepository = JourneyStepProcessor()
            val journeySummary = journeyRemoteRepository.fetchJourneySummary(journeyId)
            // Cache the summary so later calls reuse it
            JalteZo.journeySummary.value = journeySummary
            journeySummary
        }
        callback(summary.toJourneySummary(), null)
    } catch (e: JalteZoSDKError) {
        callback(null, e)
    } catch (e: Exception) {
        e.printStackTrace()
        val commonException: JalteZoSDKError = JalteZoSDKError(
            JalteZoErrorCode.INTERNAL_ERROR,
            "An unexpected error occurred at server side while processing the request. Please contact technical support for further assistance."
        )
        callback(null, commonException)
    }
}
