package app.journey.api

import androidx.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.jaltezo.sdk.data.models.JourneySummaryInternal
import com.jaltezo.sdk.data.models.RemoteResponse
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.UploadDataUrlResponse
import com.jaltezo.sdk.data.models.UploadVideoStatus
import java.io.File

/**
 * Remote journey operations. Every one except getActiveRequest suspends, so callers need a
 * coroutine.
 */
interface JourneyApi {
    suspend fun startJourney(passcodes: HashMap<String, String>): Boolean

    suspend fun fetchJourneySummary(journeyId: String): JourneySummaryInternal

    /**
     * currentStepId may be null, so a step change can be requested without naming the current
     * step.
     */
    suspend fun updateJourneyStep(
        currentStepId: String?,
        nextStepId: String
    ): Boolean

    /**
     * Not suspending; it hands back the request in flight as a CancellableRequest.
     */
    fun getActiveRequest(): CancellableRequest?

    suspend fun completeJourney(journeyId: String): RemoteResponse

    suspend fun fetchStep(
        stepId: Int,
        stepType: Step.StepType?
    ): Step

    suspend fun fetchProcessingStep(journeyId: String): Step.ProcessingStep?

    suspend fun sendStepResult(journeyId: String): RemoteResponse

    suspend fun uploadVideo(
        uploadVideoSessionId: String,
        filename: String,
        attachment: File,
        uploadVideoStatus: MutableLiveData<UploadVideoStatus>
    )

    suspend fun requestDataUrl(
        stepId: Int,
        stepType: Step.StepType,
        requestHashCode: Long
    ): UploadDataUrlResponse

    /**
     * audio and video are nullable; JourneyStepProcessor sends only the image and passes null for
     * both.
     */
    suspend fun uploadStepMedia(
        stepId: Int,
        stepType: Step.StepType,
        image: ByteArray?,
        audio: ByteArray?,
        video: String?,
        metadata: String,
        localMode: String?,
        utcTimestamp: Long
    ): Boolean
}
