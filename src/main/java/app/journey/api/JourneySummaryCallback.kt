/*
 * Serves as the Fuel response handler for a journey summary request and hands the outcome to a
 * suspended caller through the stored continuation. Each call resumes that continuation once; the
 * request and response arguments are not read.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JourneySummaryInternal
import kotlin.coroutines.Continuation

/**
 * Turns a Fuel callback into a coroutine result: the parsed summary on success, or the FuelError
 * converted to JalteZoSDKError.
 */
class JourneySummaryCallback(private val continuation: Continuation<JourneySummaryInternal>) :
    Function3<Request, Response, Result<JourneySummaryInternal, FuelError>, Unit> {
    override fun invoke(
        request: Request,
        res: Response,
        result: Result<JourneySummaryInternal, FuelError>,
    ) {
        // Both libraries name their type Result, so the Kotlin one is fully qualified to tell them
        // apart.
        continuation.resumeWith(
            when (result) {
                is Result.Success -> kotlin.Result.success(result.value)
                is Result.Failure -> kotlin.Result.failure(JalteZoSDKError.fromFuelError(result.error))
            }
        )
    }
}
