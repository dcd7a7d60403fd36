/*
 * Resumes a suspended caller once Fuel finishes a request whose body parses as an
 * UploadDataUrlResponse. Only the outcome is passed on: success resumes with true, and the parsed
 * value is dropped.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.UploadDataUrlResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class UploadDataUrlHandler(private val continuation: Continuation<Boolean>) :
    (Request, Response, Result<UploadDataUrlResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<UploadDataUrlResponse, FuelError>) {
        when (result) {
            is Result.Failure -> {
                val ex = result.error
                // Unlike the other handlers, the error code here is the HTTP status, not a mapped
                // Fuel error. For example, a 403 reply gives code 403.
                continuation.resumeWithException(JalteZoSDKError(response.statusCode, ex.message))
            }

            is Result.Success -> {
                continuation.resume(true)
            }
        }
    }
}
