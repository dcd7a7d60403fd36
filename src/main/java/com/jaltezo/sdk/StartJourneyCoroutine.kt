/*
 * Loads and then fetches the journey definition, blocking on each in turn, and stops if the fetch
 * clears the shared flag. In AUTO mode it only opens an activity: the journey screen when the
 * intro is skipped, the intro screen otherwise. In any other mode it launches a main-thread
 * coroutine that either resumes the journey in JalteZo.journeyInfo or starts a new one, then
 * notifies JalteZo.journeyCallback. Failures are reported through the same callback and the metric
 * logger. A request_time metric is logged afterwards in every case.
 */
package com.jaltezo.sdk

import android.content.Context
import android.content.Intent
import app.journey.api.JourneyIdDataPart
import app.journey.api.JourneyRemoteRepository
import app.journey.api.ResponseVersionPart
import app.journey.api.ResumeJourneyCallback
import app.journey.api.JaltezoSdkFlagFormPart
import app.journey.api.StartJourneyDeserializer
import app.journey.nav.DeviceInfoProvider
import com.github.kittinunf.fuel.core.requests.upload
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson
import com.jaltezo.common.Constants
import com.jaltezo.common.WhiteLabel
import com.jaltezo.common.log.Log
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.intro.JalteZoSDKIntroActivity
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.sdk.journey.common.JourneyMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

class StartJourneyCoroutine(private val context: Context) {
    /**
     * In non-AUTO mode this returns once the coroutine is launched, before the request finishes,
     * so results reach callers only through JalteZo.journeyCallback.
     */
    suspend operator fun invoke() {
        // runBlocking holds the calling thread until loading ends, so the definition fetch below
        // always starts after it.
        runBlocking{
            loadJourneyCoroutine()
        }
        // Shared flag that the fetch step may clear to stop the journey start
        val status = Ref.BooleanRef()
        status.element = true
        runBlocking {
            fetchJourneyDefinitionCoroutine(status)
        }
        // A cleared flag ends the call here: no activity is opened, no request is made and no
        // metric is logged.
        if (!status.element)
            return


        WhiteLabel.isInitialized = false
        if (JalteZo.journeyMode == JourneyMode.AUTO) {
            // skipIntroScreen is compared with true, so a null value counts as not skipping and
            // opens the intro activity.
            val intent = Intent(
                context, if (WhiteLabel.skipIntroScreen == true) JalteZoSDKJourneyActivity::class.java
                else JalteZoSDKIntroActivity::class.java
            )
            // If the chosen activity is already in the task, the activities above it are finished
            // instead of a second copy being stacked.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent)
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                // Stays 200 on success; each catch block replaces it before finally logs it as
                // response_status_code.
                var httpStatusCode = 200
                try {
                    if (JalteZo.resumingExistingJourney) {
                        val journeyID = JalteZo.journeyInfo.journeyId
                        Log.recordMethod()
                        // Waits until the response handler resumes the continuation
                        suspendCoroutine<Step.ProcessingStep?> { continuation ->
                            val request = Constants.RESUME_JOURNEY_URL.httpPost()
                                .timeout(60000)
                                .timeoutRead(60000)
                                .upload()
                                .add(JourneyIdDataPart(journeyID))
                                .add(JaltezoSdkFlagFormPart)
                                .add(ResponseVersionPart)
                            // The bearer token is read from JalteZo at the moment the request is
                            // built.
                            request.header("authorization", "Bearer ${JalteZo.authorizationToken}")
                            request.response(
                                StartJourneyDeserializer(Gson()),
                                ResumeJourneyCallback(continuation)
                            )
                        }
                        // If the continuation is resumed with an exception, that exception is
                        // thrown at the suspension point and caught below, so this callback is
                        // skipped.
                        JalteZo.journeyCallback?.onJourneyResumed(
                            journeyInfo = JalteZo.journeyInfo
                        )
                    } else {
                        JourneyRemoteRepository().startJourney(
                            DeviceInfoProvider.collectDeviceInfo(context)
                        )
                        JalteZo.journeyCallback?.onJourneyStarted(
                            journeyInfo = JalteZo.journeyInfo
                        )
                    }
                } catch (e: JalteZoSDKError) {
                    // The error is reported to the app before the exception metric is logged.
                    withContext(Dispatchers.Main){
                        reportJourneyErrorCoroutine(e)
                    }
                    JalteZoSDKMetricLogger.logExceptionEvent(
                        "general_exception",
                        exception = e,
                        api = if (JalteZo.resumingExistingJourney)Constants.RESUME_JOURNEY_URL
                    else Constants.START_JOURNEY_ASYNC_URL)
                    // The SDK error code, not an HTTP status, is what finally records for this
                    // failure.
                    httpStatusCode = e.errorCode
                } catch (ex: Exception) {
                    // Any exception that is not a JalteZoSDKError reaches the app only as a fixed
                    // INTERNAL_ERROR; the original exception goes only to the metric logger.
                    JalteZo.journeyCallback?.onError(
                        JalteZoSDKError(
                            errorCode = JalteZoErrorCode.INTERNAL_ERROR,
                            message = "An unexpected error occurred at server side while processing the request. Please contact technical support for further assistance."
                        )
                    )
                    JalteZoSDKMetricLogger.logExceptionEvent(
                        "general_exception",
                        exception = ex,
                        api = if (JalteZo.resumingExistingJourney)Constants.RESUME_JOURNEY_URL
                    else Constants.START_JOURNEY_ASYNC_URL)
                    httpStatusCode = 44

                } finally {
                    // finally runs on success and on both failure paths, and it picks the URL from
                    // the same resume flag that chose the request.
                    val apiUrl: String = if (JalteZo.resumingExistingJourney)Constants.RESUME_JOURNEY_URL
                    else Constants.START_JOURNEY_ASYNC_URL
                    val dimensionsList = ArrayList<Dimension>()
                    dimensionsList.add(Dimension("api_url", apiUrl))
                    dimensionsList.add(
                        Dimension(
                            "response_status_code",
                            httpStatusCode.toString()
                        )
                    )
                    JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
                        eventName = "request_time",
                        dimensions = dimensionsList
                    )
                }
            }


        }
    }
}
