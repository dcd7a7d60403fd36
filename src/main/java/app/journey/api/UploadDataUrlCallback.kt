/*
 * Passes Fuel's result for the upload-URL request to the waiting coroutine. Each call resumes it
 * once, on one of three paths: a usable URL, a missing URL, or a request failure.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.UploadDataUrlResponse
import kotlin.coroutines.Continuation

/**
 * Resumes with the upload URL response only if it carries a usable URL; other failures become
 * JalteZoSDKError.
 */
class UploadDataUrlCallback(private val continuation: Continuation<UploadDataUrlResponse>) :
    Function3<Request, Response, Result<UploadDataUrlResponse, FuelError>, Unit> {
    override fun invoke(
        request: Request,
        res: Response,
        result: Result<UploadDataUrlResponse, FuelError>,
    ) {
        when (result) {
            is Result.Success -> {
                // takeIf rejects null and empty strings. Because resumeWith returns Unit, let
                // yields a non-null value, so the run branch runs only when the URL was rejected.
                result.value.uploadUrl.takeIf { !it.isNullOrEmpty() }?.let {
                    continuation.resumeWith(kotlin.Result.success(result.value))
                } ?: run {
                    // The error code is the HTTP status, so a 200 reply with no URL fails with
                    // errorCode 200.
                    continuation.resumeWith(
                        kotlin.Result.failure(
                            JalteZoSDKError(
                                errorCode = res.statusCode,
                                message = "Step Data upload URL not found"
                            )
                        )
                    )
                }
            }
            is Result.Failure -> {
                val error = result.error
                continuation.resumeWith(kotlin.Result.failure(JalteZoSDKError.fromFuelError(error)))
            }
        }
    }
}
