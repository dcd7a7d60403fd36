/*
 * Connects Fuel's response callback to a coroutine that is suspended waiting for a RemoteResponse.
 * Fuel calls invoke with the request, the raw response and a Result. A Failure resumes the
 * continuation with an exception, and a Success resumes it with the parsed value. A continuation
 * can be resumed only once, so each handler instance serves a single request.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.jaltezo.common.log.Log
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.RemoteResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class CompleteJourneyHandler(private val continuation: Continuation<RemoteResponse>) :
    (Request, Response, Result<RemoteResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<RemoteResponse, FuelError>) {
        when (result) {
            is Result.Failure -> {
                val ex = result.error
                com.jaltezo.common.log.TraceLog(
                    "completeJourney",
                    "completeJourney error responseObject ${ex.message} "
                )
                Log.log(ex)
                // The failure is traced and logged before resuming. The caller then throws an
                // JalteZoSDKError mapped from the Fuel error.
                continuation.resumeWithException(JalteZoSDKError.fromFuelError(ex))
            }

            is Result.Success -> {
                // The parsed RemoteResponse becomes the return value of the suspended caller.
                continuation.resume(result.value)
            }
        }
    }
}
