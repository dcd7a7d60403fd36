/*
 * Declares the remote journey operations: starting, pausing, resuming and completing a journey,
 * fetching its summary, skipping a step, requesting an upload URL, and uploading step media and
 * video. Every member except getActiveRequest is a suspend function and must be called from a
 * coroutine. uploadVideo returns nothing and instead takes a MutableLiveData<UploadVideoStatus>.
 */
package app.journey.api

import androidx.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.jaltezo.sdk.data.models.JourneySummaryInternal
import com.jaltezo.sdk.data.models.RemoteResponse
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.UploadDataUrlResponse
import com.jaltezo.sdk.data.models.UploadVideoStatus
import java.io.File

interface JourneyApi {
    suspend fun startJourney(appMetaData: HashMap<String, String>): Boolean

    suspend fun fetchJourneySummary(journeyId: String): JourneySummaryInternal

    /**
     * journeyId may be null; the request takes the journey id from JalteZo.journeyInfo.
     */
    suspend fun acknowledgeDataUploaded(
        journeyId: String?,
        recordId: String
    ): Boolean

    /**
     * This is the only non-suspending member, so it can be called outside a coroutine. It returns
     * a Fuel CancellableRequest, or null.
     */
    fun getActiveRequest(): CancellableRequest?

    suspend fun pauseJourney(journeyId: String): RemoteResponse

    suspend fun skipStep(
        stepId: Int,
        stepType: Step.StepType?
    ): Step

    /**
     * The result is nullable, unlike the Step that skipStep returns.
     */
    suspend fun resumeJourney(journeyId: String): Step.ProcessingStep?

    suspend fun completeJourney(journeyId: String): RemoteResponse

    suspend fun uploadVideo(
        journeyId: String,
        url: String,
        file: File,
        liveData: MutableLiveData<UploadVideoStatus>
    )

    suspend fun requestDataUrl(
        stepId: Int,
        stepType: Step.StepType,
        attemptId: Long
    ): UploadDataUrlResponse

    /**
     * biometricImage and nfcFields are nullable; JourneyStepProcessor sends only the image and
     * passes null for both.
     */
    suspend fun uploadStepMedia(
        stepId: Int,
        stepType: Step.StepType,
        jpegImage: ByteArray?,
        biometricImage: ByteArray?,
        nfcFields: String?,
        additionalData: String,
        accountId: String?,
        attemptId: Long
    ): Boolean
}
