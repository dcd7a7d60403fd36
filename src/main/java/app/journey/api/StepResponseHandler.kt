package app.journey.api

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.Step
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class StepResponseHandler(private val continuation: Continuation<Step>) :
    (Request, Response, Result<Step, FuelError>) -> Unit {

    /**
     * Resumes the suspended caller exactly once, with the parsed Step on success, or throws the
     * Fuel error, converted to JalteZoSDKError, at the suspension point.
     */
    override fun invoke(request: Request, response: Response, result: Result<Step, FuelError>) {
        when (result) {
            is Result.Success -> continuation.resume(result.value)
            is Result.Failure -> continuation.resumeWithException(JalteZoSDKError.fromFuelError(result.error))
        }
    }
}
