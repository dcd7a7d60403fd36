/*
 * A coroutine task that asks the repository to skip one step and reports the outcome. A
 * JalteZoSDKError is logged as an exception metric and passed to JourneyErrorNotifier. In every
 * case the progress indicator is hidden and a request_time metric carrying the status code is
 * logged.
 */
package app.journey

import com.jaltezo.common.Constants
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.Step

internal class SkipStepTask(
    private val viewModel: JourneyViewModel,
    private val step: Step.ProcessingStep){
   suspend fun run(){

       // Stays 200 unless skipStep throws JalteZoSDKError; that error's code is then reported in
       // the metric.
       var responseStatusCode: Int = 200
       viewModel.markRequestStart()

       try {

           // stepType!! throws a NullPointerException before any request when the step has no
           // type. The catch does not take that exception, but finally still runs and logs status
           // 200.
           viewModel.repository.skipStep(
               step.stepId,
               step.stepType!!,
           )
           // Reached only on success; after an error the processing flag is left as it was.
           viewModel.stepEvents.processingEvent.value = false

       }catch (ex: JalteZoSDKError) {
           JalteZoSDKMetricLogger.logExceptionEvent(
               exceptionType = "general_exception",
               exception = ex,
               dimensions = viewModel.buildMetricDimensions(),
               api = Constants.PROCESS_STEP_ASYNC_URL)
           responseStatusCode = ex.errorCode
           JourneyErrorNotifier(viewModel, ex).report()
       }
       finally {
           // Runs on success and failure alike, so the indicator hides and request_time is logged
           // either way; other exception types still propagate afterwards.
           viewModel.hideProgressIndicator()
           // The dimensions name the step, the API URL and the status, either 200 after a skip or
           // the error code from a JalteZoSDKError.
           JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
               eventName = "request_time",
               dimensions = viewModel.buildMetricDimensions(false, includeCancel = false, stepIdArg = step.stepId).apply{
                   add(Dimension("api_url", Constants.PROCESS_STEP_ASYNC_URL))
                   add(Dimension("response_status_code", responseStatusCode.toString()))
               })
       }
   }
}
