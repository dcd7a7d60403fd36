/*
 * Finishes an upload by closing the two request body streams, then resuming the waiting coroutine
 * with the server's success flag or with an error. The streams arrive in Ref.ObjectRef holders
 * shared with the caller. The callback therefore closes whatever each holder contains when the
 * response comes back, not what it held when the callback was built.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.isCancelled
import com.github.kittinunf.result.Result
import com.google.gson.JsonSyntaxException
import com.jaltezo.common.log.Log
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.ProcessStepAsyncResponse
import java.io.ByteArrayInputStream
import java.io.InterruptedIOException
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

class UploadCompletionCallback(
    private val firstStream: Ref.ObjectRef<ByteArrayInputStream?>,
    private val secondStream: Ref.ObjectRef<ByteArrayInputStream?>,
    private val continuation: Continuation<Boolean>
) : Function3<Request, Response, Result<ProcessStepAsyncResponse, FuelError>, Unit> {
    override fun invoke(
        request: Request,
        response: Response,
        result: Result<ProcessStepAsyncResponse, FuelError>,
    ) {
        // Close failures are only logged, so the continuation below is still resumed.
        try {
            firstStream.element?.close()
            secondStream.element?.close()
        } catch (exception: Exception) {
            Log.log(exception)
        }

        // A reply that parses but reports success false resumes normally with false rather than
        // failing.
        when (result) {
            is Result.Success -> continuation.resumeWith(kotlin.Result.success(result.value.success))
            is Result.Failure -> {
                val error = result.error
                Log.log(error)

                // Interrupted calls surface as InterruptedException rather than JalteZoSDKError,
                // which lets callers tell cancellation from server errors by type. For example, an
                // InterruptedIOException from a cancelled read becomes
                // InterruptedException("Request is Cancelled").
                continuation.resumeWith(
                    kotlin.Result.failure(
                        when (error.exception) {
                            is InterruptedException, is InterruptedIOException -> {
                                InterruptedException("Request is Cancelled")
                            }
                            is JsonSyntaxException -> {
                                if (request.isCancelled) {
                                    // a parse failure of a cancelled request is reported as cancellation
                                    InterruptedException("Request is Cancelled")
                                } else {
                                    JalteZoSDKError.fromFuelError(error)
                                }
                            }
                            // Any other exception we convert it to JalteZoSDKError
                            else -> {
                                error.let { JalteZoSDKError.fromFuelError(it) }
                            }

                        }
                    )
                )
            }
        }
    }
}
