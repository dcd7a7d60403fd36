/*
 * Tells the repository that the records in the view model's recordIds were uploaded for the
 * current journey, then logs how long the request took. The class implements a suspend function
 * type taking a CoroutineScope, so an instance can be passed where such a block is expected.
 */
package app.journey

import com.jaltezo.common.Constants
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.JalteZoSDKError
import kotlinx.coroutines.CoroutineScope

internal class AcknowledgeUploadCoroutine(val viewModel: JourneyViewModel, val stepId: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // An unset recordIds returns before timing starts, so no metric is logged.
        val resultIds = viewModel.recordIds.value ?: return
        val startTime = System.currentTimeMillis()
        // This stays 200 unless a JalteZoSDKError supplies its error code. An InterruptedException
        // only prints a stack trace and is still reported as 200.
        var statusCode = 200
        try {
            viewModel.repository.acknowledgeDataUploaded(JalteZo.journeyInfo.journeyId, resultIds)
        } catch (exception: InterruptedException) {
            exception.printStackTrace()
        } catch (exception: JalteZoSDKError) {
            exception.printStackTrace()
            JalteZoSDKMetricLogger.logExceptionEvent(
                exceptionType = "general_exception",
                exception = exception,
                api = Constants.ACKNOWLEDGE_DATA_UPLOADED_URL
            )
            statusCode = exception.errorCode
        } finally {
            // Runs on success and on failure, so every attempt gets a timing metric, keyed by the
            // step id the caller passes.
            val baseDimensions = viewModel.buildMetricDimensions(stepIdArg = stepId)
            // The base dimensions are copied into a mutable list so the API URL and status can be
            // appended.
            val metricEvent = baseDimensions.toMutableList().apply {
                add(Dimension("api_url", Constants.ACKNOWLEDGE_DATA_UPLOADED_URL))
                add(Dimension("response_status_code", statusCode.toString()))
            }

            JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
                "request_time",
                metricEvent,
                startTime
            )
        }
    }
}
