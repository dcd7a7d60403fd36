/*
 * Asks the repository to complete the current journey and, on success, tells the journey callback
 * the journey is completed. A JalteZoSDKError is published to remoteError with no corrective
 * action and logged as an exception event. Either way, a request-time metric tagged with URL,
 * status and journey id is logged. uploadCompleted is then set only while the status is 200, and
 * the progress indicator is hidden.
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

internal class CompleteJourneyCoroutine(val viewModel: JourneyViewModel) {
    suspend operator fun invoke() {
        var statusCode = 200
        try {
            viewModel.repository.completeJourney(JalteZo.journeyInfo.journeyId)
            // The completion callback fires only after completeJourney returns without throwing.
            JalteZo.journeyCallback?.onJourneyCompleted(JalteZo.journeyInfo, true)
        } catch (exception: JalteZoSDKError) {
            Log.log(exception)
            // Setting a MutableLiveData value requires the main thread, so this coroutine has to
            // run there.
            viewModel.remoteError.value =
                RemoteError(exception, NextCorrectiveAction.NONE)
            statusCode = exception.errorCode
            JalteZoSDKMetricLogger.logExceptionEvent(
                exceptionType = "general_exception",
                exception = exception,
                dimensions = viewModel.buildMetricDimensions(),
                api = Constants.COMPLETE_JOURNEY_URL
            )
        } finally {
            val metricEvent = mutableListOf<Dimension>().apply {
                add(Dimension("api_url", Constants.COMPLETE_JOURNEY_URL))
                add(Dimension("response_status_code", statusCode.toString()))
                add(Dimension("journey_id", JalteZo.journeyInfo.journeyId))
            }

            JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
                "request_time",
                metricEvent,
            )

            // The flag follows statusCode alone, which changes only when a JalteZoSDKError was
            // caught.
            if (statusCode == 200) viewModel.uploadCompleted.value = true
            viewModel.hideProgressIndicator()
        }
    }
}
