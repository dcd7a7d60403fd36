/*
 * Finishes an upload by passing the HTTP result to both a LiveData and a suspended coroutine. On
 * success it posts Finished and resumes the coroutine normally. On failure it posts Failed and
 * resumes with a JalteZoSDKError that carries the error message.
 */
package app.journey.api

import androidx.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.UploadVideoStatus
import kotlin.coroutines.Continuation

class UploadVideoCallback(
    private val liveData: MutableLiveData<UploadVideoStatus>,
    private val continuation: Continuation<Unit>
) :
    Function3<Request, Response, Result<ByteArray, FuelError>, Unit> {

    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        // Logs the status code for both outcomes before the result is checked.
        TraceLog("Selfie_Upload", "Completed with result: ${response.statusCode}")
        val res =
            when (result) {
                is Result.Success -> {
                    liveData.postValue(UploadVideoStatus.Finished)
                    kotlin.Result.success(Unit)
                }
                is Result.Failure -> {
                    val ex = result.error
                    // The status is posted to observers before the coroutine resumes with the
                    // error.
                    liveData.postValue(UploadVideoStatus.Failed)
                    kotlin.Result.failure(JalteZoSDKError(JalteZoErrorCode.INTERNAL_ERROR, ex.message))
                }
            }

        // Gives control back to the suspended caller, which gets Unit or has the JalteZoSDKError
        // thrown.
        continuation.resumeWith(res)
    }
}
