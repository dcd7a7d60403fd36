/*
 * A Fuel response handler that connects a callback-style request to a suspended coroutine. The
 * handler is built with the coroutine's continuation. When the response arrives, the Fuel result
 * is converted, and the coroutine resumes with the RemoteResponse or with a JalteZoSDKError.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.jaltezo.common.log.Log
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.RemoteResponse
import kotlin.coroutines.Continuation

class PauseJourneyCallback(private val continuation: Continuation<RemoteResponse>) :
    Function3<Request, Response, Result<RemoteResponse, FuelError>, Unit> {

    override fun invoke(
        request: Request,
        response: Response,
        result: Result<RemoteResponse, FuelError>
    ) {
        // Converts Fuel's result to kotlin.Result, so the suspended caller either gets the
        // RemoteResponse or has JalteZoSDKError thrown.
        val res =
            when (result) {
                is Result.Success -> {
                    kotlin.Result.success(result.value)
                }
                is Result.Failure -> {
                    // Failures are traced and logged before the conversion, so the raw FuelError
                    // is recorded even though the caller only sees a JalteZoSDKError.
                    TraceLog(
                        "completeJourney",
                        "completeJourney error responseObject ${result.error.message} "
                    )
                    Log.log(result.error)
                    kotlin.Result.failure(JalteZoSDKError.fromFuelError(result.error))
                }
            }
        // Called once per invoke; resuming the same continuation twice throws.
        continuation.resumeWith(res)
    }
}
