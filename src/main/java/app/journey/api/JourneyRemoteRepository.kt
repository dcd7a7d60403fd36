/*
 * Implements JourneyApi over HTTP with Fuel, turning each callback-based request into a suspend
 * call through suspendCoroutine. Each method builds a request to an endpoint from Constants and
 * adds form parts or parameters. It attaches a bearer token read from JalteZo.authorizationToken
 * while the request is being built. It then hands Fuel a Gson deserializer and a handler that
 * receives the continuation. The caller stays suspended until that handler resumes it, so the
 * handler decides both the returned value and which failures are thrown. JalteZo is the shared
 * state for the token, journey info, reference number and locale, while uploadVideo reports
 * progress through a MutableLiveData.
 */
package app.journey.api

import androidx.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.fuel.core.requests.upload
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut
import com.google.gson.Gson
import com.jaltezo.common.Constants
import com.jaltezo.common.log.Log
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JourneySummaryInternal
import com.jaltezo.sdk.data.models.RemoteResponse
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.UploadDataUrlResponse
import com.jaltezo.sdk.data.models.UploadVideoStatus
import java.io.ByteArrayInputStream
import java.io.File
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

/**
 * Every request method here sets 60000 ms connect and read timeouts, except fetchJourneySummary,
 * which sets only an 8000 ms timeout.
 */
open class JourneyRemoteRepository : JourneyApi {

    /**
     * Always null here, so no in-flight request can be reached through this method.
     */
    override fun getActiveRequest(): CancellableRequest? = null

    /**
     * Returns whatever PauseJourneyCallback resumes the continuation with, after
     * PauseJourneyDeserializer has parsed the body as a RemoteResponse.
     */
    override suspend fun pauseJourney(journeyId: String) =
        suspendCoroutine<RemoteResponse> {
            Log.recordMethod()

            // upload() turns the POST into a multipart form request, so the journey id argument
            // and the SDK flag travel as form-data parts rather than as query parameters.
            Constants.PAUSE_JOURNEY_URL.httpPost()
                .timeout(60000)
                .timeoutRead(60000)
                .upload()
                .add(JourneyIdDataPartFactory(journeyId))
                .add(JaltezoSdkFlagPartFactory)
                .apply {
                    // The token is read from JalteZo while the request is built, so later token
                    // changes don't affect this request.
                    header(
                        "authorization" to "Bearer ${JalteZo.authorizationToken}",
                    )
                }
                .response(
                    PauseJourneyDeserializer(Gson()),
                    PauseJourneyCallback(continuation = it)
                )
        }

    /**
     * Resolves to the processing step that ResumeJourneyDeserializer parses. ResumeJourneyCallback
     * resumes the coroutine.
     */
    override suspend fun resumeJourney(journeyId: String) =
        suspendCoroutine<Step.ProcessingStep?> {
            Log.recordMethod()

            // Besides the journey id argument and an SDK flag part, this form also carries
            // ResumeResponseVersionPart, which pauseJourney and completeJourney do not add.
            Constants.RESUME_JOURNEY_URL.httpPost()
                .timeout(60000)
                .timeoutRead(60000)
                .upload()
                .add(ResumeJourneyIdPart(journeyId))
                .add(JaltezoSdkFlagFormPart)
                .add(ResumeResponseVersionPart)
                .apply { header("authorization" to "Bearer ${JalteZo.authorizationToken}") }
                .response(
                    ResumeJourneyDeserializer(Gson()),
                    ResumeJourneyCallback(continuation = it)
                )
        }

    /**
     * Suspends until CompleteJourneyHandler resumes it with a RemoteResponse, after the body has
     * gone through RemoteResponseDeserializer.
     */
    override suspend fun completeJourney(journeyId: String) =
        suspendCoroutine<RemoteResponse> {
            Log.recordMethod()

            Constants.COMPLETE_JOURNEY_URL.httpPost()
                .timeout(60000)
                .timeoutRead(60000)
                .upload()
                .add(JourneyIdDataPart(journeyId))
                .add(JaltezoSdkFlagPart)
                .apply {
                    header(
                        "authorization" to "Bearer ${JalteZo.authorizationToken}",
                    )
                }
                .response(
                    RemoteResponseDeserializer(Gson()),
                    CompleteJourneyHandler(continuation = it)
                )
        }

    /**
     * Uses a GET whose path ends in the journey id, so for "abc" the path ends in "/abc", and
     * appends isJaltezoSdk=true and responseVersion=3 as query parameters. Its 8000 ms timeout
     * makes a slow server fail this call sooner than the 60000 ms calls.
     */
    override suspend fun fetchJourneySummary(journeyId: String) =
        suspendCoroutine<JourneySummaryInternal> {
            TraceLog("JourneySummary", "getJourneySummary($journeyId)")

            (Constants.GET_JOURNEY_SUMMARY + "/" + journeyId).httpGet(
                listOf("isJaltezoSdk" to "true", "responseVersion" to "3")
            )
                .header("authorization" to "Bearer ${JalteZo.authorizationToken}")
                .timeout(8000)
                .response(
                    JourneySummaryDeserializer(Gson()),
                    JourneySummaryCallback(continuation = it)
                )
        }

    /**
     * The journey id comes from JalteZo.journeyInfo, not from an argument, so it must already be
     * set when this runs.
     */
    override suspend fun requestDataUrl(
        stepId: Int,
        stepType: Step.StepType,
        attemptId: Long
    ) = suspendCoroutine<UploadDataUrlResponse> {
        Log.recordMethod()
        TraceLog("processStep", "id: $stepId")

        // As a POST with no body, these pairs are sent url-encoded in the request body. stepType
        // and attemptId are turned into text, and data_role is always "selfie_video" whatever the
        // step type.
        Constants.GET_UPLOAD_DATA_URL.httpPost(
            listOf(
                "journey_id" to JalteZo.journeyInfo.journeyId,
                "step_id" to stepId,
                "step_type" to stepType,
                "attempt_id" to attemptId,
                "data_role" to "selfie_video"
            )
        )
            .timeout(60000)
            .timeoutRead(60000)
            .header("authorization" to "Bearer ${JalteZo.authorizationToken}")
            .interrupt(NoOpDataUrlRequestInterceptor)
            .response(
                RequestDataUrlDeserializer(Gson()),
                UploadDataUrlCallback(continuation = it)
            )
    }

    /**
     * ReferenceNoPart and LocalePart are added only when JalteZo holds non-null values. A null
     * value leaves its field out of the form.
     */
    override suspend fun startJourney(appMetaData: HashMap<String, String>) =
        suspendCoroutine<Boolean> {
            // Builds the form in a fixed order: JourneyDefIdPart, the appMetaData map through
            // AppMetadataPart, the SDK flag and the response version, then the optional reference
            // number and locale.
            Constants.START_JOURNEY_ASYNC_URL.httpPost()
                .timeout(60000)
                .timeoutRead(60000)
                .upload()
                .add(JourneyDefIdPart)
                .add(AppMetadataPart(appMetaData))
                .add(IsJaltezoSdkFlagPart)
                .add(ResponseVersionPart)
                .let { request ->
                    val referenceNo = JalteZo.referenceNo
                    // The value is copied to a local first, so the null check and the add see the
                    // same value. Both branches return the upload request, so the chain continues
                    // either way.
                    if (referenceNo != null) {
                        request.add(ReferenceNoPart(referenceNo))
                    } else request
                }
                .let { request ->
                    val locale = JalteZo.locale
                    if (locale != null) {
                        request.add(LocalePart(locale))
                    } else request
                }
                .apply { header("authorization" to "Bearer ${JalteZo.authorizationToken}") }
                .response(
                    StartJourneyDeserializer(Gson()),
                    StartJourneyHandler(continuation = it)
                )
        }

    /**
     * When jpegImage, biometricImage or nfcFields is null, its part is left out. The other parts
     * are always added.
     */
    override suspend fun uploadStepMedia(
        stepId: Int,
        stepType: Step.StepType,
        jpegImage: ByteArray?,
        biometricImage: ByteArray?,
        nfcFields: String?,
        additionalData: String,
        accountId: String?,
        attemptId: Long
    ) = suspendCoroutine<Boolean> {
        Log.recordMethod()
        TraceLog("processStep", "id: $stepId")

        // Both holders start empty and stay null for any image that is not supplied. The same
        // holders go to UploadCompletionCallback, so it receives exactly the streams this call
        // opened. For example, with jpegImage null and biometricImage set, image.element is still
        // null when the callback gets it.
        val image = Ref.ObjectRef<ByteArrayInputStream?>()
        val biometricImageInputStream = Ref.ObjectRef<ByteArrayInputStream?>()

        // Here the token header is set before upload() turns the request into multipart. The five
        // parts that follow are added on every upload, whatever media is supplied.
        Constants.PROCESS_STEP_ASYNC_URL.httpPost()
            .timeout(60000)
            .timeoutRead(60000)
            .header("authorization" to "Bearer ${JalteZo.authorizationToken}")
            .upload()
            .add(CurrentJourneyIdPart)
            .add(UploadStepIdPart(stepId))
            .add(AttemptIdPart(attemptId))
            .add(UploadStepTypePart(stepType))
            .add(AdditionalDataPart(additionalData))
            .apply {
                if (jpegImage != null) {
                    // The stream is stored before its part is added because ImageBlobPart and
                    // BiometricImagePart read the holder with !! when Fuel invokes them. A part
                    // added with an empty holder would throw.
                    image.element = ByteArrayInputStream(jpegImage)
                    add(ImageBlobPart(image))
                }
                if (biometricImage != null) {
                    biometricImageInputStream.element = ByteArrayInputStream(biometricImage)
                    add(BiometricImagePart(biometricImageInputStream))
                }
                if (nfcFields != null) {
                    add(NfcFieldsPart(nfcFields))
                }
                add(StepImagePart(stepType, stepId))
                add(UploadStepSdkFlagPart)
            }
            .interrupt(NoOpRequestConfigurator)
            .response(
                ProcessStepAsyncDeserializer(Gson()),
                UploadCompletionCallback(
                    image,
                    biometricImageInputStream,
                    continuation = it
                )
            )
    }

    /**
     * Returns the Step that StepResponseHandler resumes with, after StepDeserializer has parsed
     * the body. It posts to the same PROCESS_STEP_ASYNC_URL as uploadStepMedia, but adds
     * IsSkippedPart and sends no media.
     */
    override suspend fun skipStep(stepId: Int, stepType: Step.StepType?) =
        suspendCoroutine<Step> {
            Log.recordMethod()

            Constants.PROCESS_STEP_ASYNC_URL.httpPost()
                .timeout(60000)
                .timeoutRead(60000)
                .upload()
                .apply {
                    add(SkipStepJourneyIdPart)
                    add(SkipStepIdPart(stepId))
                    add(IsSkippedPart)
                    add(IsJaltezoSdkPart)
                    // StepImagePart gets stepType even when it is null, while StepTypePart below
                    // is added only for a non-null stepType.
                    add(StepImagePart(stepType, stepId))

                    stepType?.let { add(StepTypePart(it)) }

                    header("authorization" to "Bearer ${JalteZo.authorizationToken}")
                }
                .response(
                    StepDeserializer(Gson()),
                    StepResponseHandler(continuation = it)
                )
        }

    /**
     * Sends a PUT with the journey id from JalteZo.journeyInfo and recordId as "record_id". Both
     * are form parameters.
     */
    override suspend fun acknowledgeDataUploaded(journeyId: String?, recordId: String) =
        suspendCoroutine<Boolean> {
            Log.recordMethod()

            // The Boolean result comes from UploadDataUrlHandler after UploadDataUrlDeserializer
            // has parsed the response body.
            Constants.ACKNOWLEDGE_DATA_UPLOADED_URL.httpPut(
                listOf(
                    "journey_id" to JalteZo.journeyInfo.journeyId,
                    "record_id" to recordId
                )
            )
                .timeout(60000)
                .timeoutRead(60000)
                .header("authorization" to "Bearer ${JalteZo.authorizationToken}")
                .interrupt(EmptyRequestConfig)
                .response(
                    UploadDataUrlDeserializer(Gson()),
                    UploadDataUrlHandler(continuation = it)
                )
        }

    /**
     * Unlike the other calls here, this PUT to url carries no authorization header and is not
     * multipart; the file itself is the request body.
     */
    override suspend fun uploadVideo(
        journeyId: String,
        url: String,
        file: File,
        liveData: MutableLiveData<UploadVideoStatus>
    ) {
        Log.recordMethod()

        // Started is posted before suspending. Because postValue hands values to the main thread,
        // a Failed posted soon after may replace Started before observers see it.
        liveData.postValue(UploadVideoStatus.Started)

        // If an exception is thrown while building or sending the request, Failed is posted and
        // the coroutine resumes with JalteZoSDKError code 44 and the exception message. Responses,
        // including failed ones, are left to UploadVideoCallback.
        return suspendCoroutine { continuation ->
            try {
                // UploadProgressListener is given liveData and receives Fuel's upload progress
                // callbacks for the file body. The final status is left to UploadVideoCallback,
                // which also gets the continuation.
                url.httpPut()
                    .body(file)
                    .requestProgress(UploadProgressListener(liveData))
                    .header(mapOf("Content-Type" to ""))
                    .timeout(60000)
                    .timeoutRead(60000)
                    .interrupt(NoOpRequestInterceptor)
                    .response(UploadVideoCallback(liveData, continuation))
            } catch (e: Exception) {
                liveData.postValue(UploadVideoStatus.Failed)

                continuation.resumeWithException(
                    JalteZoSDKError(
                        JalteZoErrorCode.INTERNAL_ERROR,
                        e.message
                    )
                )
            }
        }
    }
}
