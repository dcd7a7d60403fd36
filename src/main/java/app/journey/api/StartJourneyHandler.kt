/*
 * Completes a suspended startJourney call from Fuel's response callback. On success it stores the
 * new journey's id, steps and summary in JalteZo's global state, then resumes the caller with
 * true. On failure it traces, logs and resumes with an exception. Because a continuation can be
 * resumed only once, each handler serves one request.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.jaltezo.common.log.Log
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JourneyInfo
import com.jaltezo.sdk.data.models.StartJourneyResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class StartJourneyHandler(private val continuation: Continuation<Boolean>) :
    (Request, Response, Result<StartJourneyResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<StartJourneyResponse, FuelError>) {
        when (result) {
            is Result.Failure -> {
                val ex = result.error
                com.jaltezo.common.log.TraceLog(
                    "DynamicJourneyRepository",
                    "startJourney error responseObject journeyId333 ${ex.message} "
                )
                Log.log(ex)
                // The failure is logged first. The caller then gets an JalteZoSDKError mapped from
                // the Fuel error, so its suspended call throws.
                continuation.resumeWithException(JalteZoSDKError.fromFuelError(ex))
            }

            is Result.Success -> {
                val data: StartJourneyResponse = result.value
                JalteZo.journeyInfo = JourneyInfo(data.journeySummary.journeyId)
                val steps = data.journeySummary.steps
                JalteZo.journeySteps = steps
                // postValue may be called off the main thread. Observers receive the summary
                // later, possibly after the caller has resumed.
                JalteZo.journeySummary.postValue(data.journeySummary)
                // Resuming last ensures journeyInfo and journeySteps are already set when
                // startJourney returns true.
                continuation.resume(true)
            }
        }
    }
}
