package app.journey.api

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.jaltezo.common.log.Log
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.RemoteResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes the coroutine once per result. On success it notifies the step callback and then resumes
 * with the value. On failure it logs the error and resumes with an JalteZoSDKError.
 */
class StepConfirmHandler(
    private val stepId: String,
    private val continuation: Continuation<RemoteResponse>,
) : (Request, Response, Result<RemoteResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<RemoteResponse, FuelError>) {
        when (result) {
            is Result.Success -> {
                result.value.also {
                    // Runs before resume, and is skipped when no step callback is registered.
                    JalteZo.stepCallback?.onStepConfirmed(stepId)
                    continuation.resume(it)
                }
            }
            is Result.Failure -> {
                result.error.also {
                    Log.log(it)
                    continuation.resumeWithException(JalteZoSDKError.fromFuelError(it))
                }
            }
        }
    }
}
