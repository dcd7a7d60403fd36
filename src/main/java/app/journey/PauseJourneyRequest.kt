/*
 * Sends a pause request for the current journey through the view model's repository and publishes
 * either the response or a RemoteError to the view model's observable values. The finally block
 * hides the progress indicator and logs the request time, tagged with the pause API URL and a
 * status code, whether the call succeeds or fails.
 */
package app.journey

import com.jaltezo.common.Constants
import com.jaltezo.common.log.Log
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.NextCorrectiveAction
import com.jaltezo.sdk.data.models.RemoteError

class PauseJourneyRequest(private val viewModel: JourneyViewModel) {
    suspend fun run() {
        // The status stays "200" unless an JalteZoSDKError replaces it with that error's code.
        var statusCode = "200"
        try {
            val response = viewModel.repository.pauseJourney(JalteZo.journeyInfo.journeyId)
            val callback = JalteZo.journeyCallback
            // Cancellation is reported only after pauseJourney has returned without throwing.
            callback?.onJourneyCancelled(JalteZo.journeyInfo)
            viewModel.remoteResponses.value = response
        } catch (error: JalteZoSDKError) {
            Log.log(error)
            viewModel.remoteError.value = RemoteError(error, NextCorrectiveAction.NONE)
            val errorCode = error.errorCode
            // Concatenation turns the numeric code into text for the metric dimension, e.g. an
            // error code of 404 becomes "404".
            statusCode = "" + errorCode
            JalteZoSDKMetricLogger.logExceptionEvent(
                "general_exception",
                error,
                viewModel.buildMetricDimensions(),
                api = Constants.PAUSE_JOURNEY_URL
            )
        } finally {
            viewModel.hideProgressIndicator()
            JalteZoSDKMetricLogger.logTimeElapsedMetricEvent("request_time", arrayListOf(
                Dimension("api_url", Constants.PAUSE_JOURNEY_URL), Dimension(
                    "response_status_code", statusCode
                )
            ))
        }
    }
}
