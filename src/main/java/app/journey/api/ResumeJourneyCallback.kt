/*
 * Handles the reply to a resume-journey request. On success it records the returned journey's id
 * and steps in JalteZo's shared state, publishes the summary, and resumes the waiting coroutine
 * with the first step. On failure it traces and logs the error and resumes with a JalteZoSDKError.
 * The shared state is written before the continuation resumes, so code running after the resume
 * already sees the new journey.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.jaltezo.common.log.Log
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JourneyInfo
import com.jaltezo.sdk.data.models.StartJourneyResponse
import com.jaltezo.sdk.data.models.Step
import kotlin.coroutines.Continuation

class ResumeJourneyCallback(private val continuation: Continuation<Step.ProcessingStep?>) :
    Function3<Request, Response, Result<StartJourneyResponse, FuelError>, Unit> {
    override fun invoke(
        request: Request,
        res: Response,
        result: Result<StartJourneyResponse, FuelError>
    ) {
        when (result) {
            is Result.Success -> {
                val startJourneyResponse = result.value
                TraceLog(
                    "resumeJourney",
                    "resumeJourney responseObject ${startJourneyResponse.journeySummary.journeyId} "
                )

                // Replacing journeyInfo here also changes what CurrentJourneyIdPart sends on later
                // requests.
                JalteZo.journeyInfo =
                    JourneyInfo(journeyId = startJourneyResponse.journeySummary.journeyId)
                JalteZo.journeySteps = startJourneyResponse.journeySummary.steps

                JalteZo.journeySummary.postValue(startJourneyResponse.journeySummary)
                // The result is null when steps is null or empty, so the caller must handle having
                // no step to run.
                continuation.resumeWith(kotlin.Result.success(startJourneyResponse.journeySummary.steps?.firstOrNull()))

            }
            is Result.Failure -> {
                val error = result.error
                TraceLog(
                    "resumeJourney",
                    "resumeJourney error responseObject ${error.message} ")

                // The failure is logged here, and the caller still gets it as an JalteZoSDKError.
                Log.log(error)

                continuation.resumeWith(
                    kotlin.Result.failure(
                        error.let { JalteZoSDKError.fromFuelError(it) }
                    )
                )
            }
        }
    }
}
