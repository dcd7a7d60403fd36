/*
 * Runs a verification journey for the SDK's screens. It starts or resumes the journey through
 * JourneyApi, picks the step to show, and publishes prompts, step settings and navigation events
 * as LiveData for the screens to observe. Control goes from startJourney, which runs at creation
 * unless the journey mode is dynamic, to processStep, which sets currentStep and the first screen.
 * User actions and captured images reach helper tasks that are built with this view model, and
 * processUpload waits for the step upload and any recording processing before it reports
 * completion. Shared state lives on JalteZo (journey summary, step list, steps in progress) and
 * here in currentStep, stepMetadata and the per-step counters that buildMetricDimensions reads for
 * metric events.
 */
package app.journey

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import app.journey.nav.DeviceInfoProvider
import app.journey.nav.JourneyExitEvent
import app.journey.nav.StepNavigationEvent
import app.journey.api.JourneyApi
import app.network.polling.JourneySummaryPoller
import com.jaltezo.common.Constants
import com.jaltezo.common.JalteZoSDKFileStorageHelper
import com.jaltezo.common.LoadingViewModel
import com.jaltezo.common.WhiteLabel
import com.jaltezo.common.events.NavEvent
import com.jaltezo.common.events.SingleLiveEvent
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.log.Log
import com.jaltezo.common.log.TraceLog
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.common.transcoder.compressor.JalteZoVideoCompressionStatus
import com.jaltezo.common.transcoder.compressor.JalteZoVideoCompressor
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.DocumentCategory
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JourneySummaryInternal
import com.jaltezo.sdk.data.models.MetaData
import com.jaltezo.sdk.data.models.NextCorrectiveAction
import com.jaltezo.sdk.data.models.RemoteError
import com.jaltezo.sdk.data.models.RemoteResponse
import com.jaltezo.sdk.data.models.SmartProcessorLatency
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepMetadata
import com.jaltezo.sdk.data.models.StepStatus
import com.jaltezo.sdk.data.models.UploadDataUrlResponse
import com.jaltezo.sdk.data.models.UploadVideoStatus
import com.jaltezo.sdk.data.models.WorkflowMode
import com.jaltezo.sdk.journey.common.JourneyMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JourneyViewModel(application: Application, val repository: JourneyApi) : LoadingViewModel(application,
    JalteZo.preferredTheme) {

    val logTag = "JourneyViewModel"
    val documentCategories: MutableLiveData<ArrayList<DocumentCategory>> = MutableLiveData()
    val selectedDocumentCategory: MutableLiveData<DocumentCategory> = MutableLiveData()
    /**
     * Background compression jobs keyed by step id; compressRecording adds an entry when it
     * launches a job and removes it when the job ends.
     */
    val compressionJobs = MutableLiveData<HashMap<Int, Job>>()
    /**
     * Compression state per step id: Started while a job runs, then the compressor's result. The
     * map is changed in place, so it is reassigned afterwards to notify observers.
     */
    val compressionStatuses = MutableLiveData<HashMap<Int, JalteZoVideoCompressionStatus>>()
    private val appContext: Application = application

    val stepEvents = StepEvents()
    /**
     * Set only by processStep; most actions here act on this step and do nothing while it is null.
     */
    var currentStep: Step.ProcessingStep? = null
    /**
     * Capture details of the current step; showGallery resets some of them, processUpload sets
     * endTime, and buildMetricDimensions reports them.
     */
    var stepMetadata = StepMetadata()
    val navigationEvents = SingleLiveEvent<NavEvent?>()
    val userPrompt = MutableLiveData<CharSequence?>()
    val userPromptTitle = MutableLiveData<String?>()
    val stepId = MutableLiveData<Int?>()
    val imageUrl = MutableLiveData<String?>()
    val stepAction = MutableLiveData<String?>()
    val recordIds = MutableLiveData<String?>()
    val skipPromptScreen = SingleLiveEvent<Boolean>()
    val skipConfirmScreen = SingleLiveEvent<Boolean>()
    val selfieActions = MutableLiveData<Step.SelfieActionsDefinition?>()
    val bitmap = MutableLiveData<Bitmap?>()
    val isBusy = MutableLiveData<Boolean>(false)
    // The quality model's note on the captured document, for the confirm screen
    private val documentQualityNote = MutableLiveData<String?>()
    fun getDocumentQualityNote() = documentQualityNote
    val uploadCompleted = SingleLiveEvent<Boolean?>()
    val remoteResponses = SingleLiveEvent<RemoteResponse?>()
    val progressHidden = SingleLiveEvent<Boolean?>()
    val stepState = MutableLiveData<Step.StepState?>()
    val imageUri = MutableLiveData<Uri>()
    val allowFileUpload = MutableLiveData<Boolean>()
    val captureEnabled = MutableLiveData<Boolean>()
    val skipEnabled = SingleLiveEvent<Boolean>()
    val qualityCheckEnabled = SingleLiveEvent<Boolean?>()
    val qualityConfig = MutableLiveData<Step.SmartCaptureQualityConfig?>()
    val pendingAction = SingleLiveEvent<Boolean?>()
    val remoteError = MutableLiveData<RemoteError?>()
    var cancelRequested = SingleLiveEvent<Boolean?>()
    var cancelType = SingleLiveEvent<String?>()
    var deviceOrientation = SingleLiveEvent<String?>()
    /**
     * Read once at construction from WhiteLabel; a missing setting counts as false.
     */
    var showStepProgressBar = WhiteLabel.showStepProgressBar ?: false
    var pendingNavigation = SingleLiveEvent<Boolean?>()
    var videoUploadStatus = MutableLiveData<UploadVideoStatus>()
    var retryEvent = SingleLiveEvent<Boolean>()
    var previousStep: Step.ProcessingStep? = null
    var finishRequested = SingleLiveEvent<Boolean?>()
    var restartRequested = SingleLiveEvent<Boolean?>()
    /**
     * Upload attempts per step id, bumped after every processUpload whether it succeeded or not;
     * reported as attempt_id.
     */
    val attemptCounts = HashMap<Int, Int>()
    /**
     * Retries per step id, reported as sdk_retry_no; only incrementRetry changes it.
     */
    val retryCounts = HashMap<Int, Int>()
    var workflowMode = SingleLiveEvent<WorkflowMode?>()
    var summaryPoller: JourneySummaryPoller? = null

    var pendingData: ByteArray? = null
    /**
     * Frame latencies reported only when buildMetricDimensions is called with includeLatency true;
     * nothing is added while this is null.
     */
    var latency: SmartProcessorLatency? = null
    /**
     * Passed to requestDataUrl with every upload URL request.
     */
    var uploadDelay: Long = 0

    /**
     * A dynamic journey is not started here, so its steps reach processStep some other way; every
     * other mode starts the journey as soon as the view model exists.
     */
    init {
        if (!isDynamicJourney())
            startJourney()

        // Ensure theme is applied on ViewModel creation
        setPreferredTheme(JalteZo.preferredTheme)
    }

    fun isDynamicJourney(): Boolean {
        return JalteZo.journeyMode === JourneyMode.DYNAMIC
    }

    /**
     * Null while no journey summary has been loaded or it has no finish step.
     */
    fun getFinishStep(): Step.ProcessingStep? {
        val journeySummary = JalteZo.journeySummary.value
        return journeySummary?.finishStep
    }

    /**
     * False while no step is current.
     */
    val isFinishStep: Boolean
        get() = currentStep?.stepType == Step.StepType.Finish

    fun isMenuBased(): Boolean {
        // True only after startJourney has published the mode; before that workflowMode holds no
        // value.
        return workflowMode.value == WorkflowMode.MENU_BASED
    }

    fun showGallery() {
        Log.recordMethod()
        currentStep?.let {
            navigationEvents.setValue(
                StepNavigationEvent(
                    it.stepType,
                    listOf(Step.StepState.Gallery)
                )
            )

            // Resets the capture details for a gallery pick: the media source is cleared, the
            // capture type becomes manual, and capture method and bounding box are dropped. Metric
            // dimensions built after this therefore report a manual capture without a capture
            // method.
            stepMetadata.startTime = System.currentTimeMillis()
            stepMetadata.mediaSource = ""
            stepMetadata.captureType = MetaData.CAPTURE_TYPE_MANUAL.meta
            stepMetadata.captureMethod = null
            stepMetadata.boundingBox = null
        }

    }

    /**
     * "I'm ready" on the prompt: opens the step's capture screen.
     */
    fun showCamera() {
        // Does nothing when no step is current.
        currentStep?.let {
            navigationEvents.value = StepNavigationEvent(it.stepType, listOf(Step.StepState.Camera))
        }
    }

    /**
     * Skip on the prompt. A dynamic step is skipped as JalteZo.skipStep does and its screen
     * closes; otherwise the server records the step (and a document's back side with its front)
     * as skipped and the journey moves on.
     */
    fun skipStep() {
        val step = currentStep ?: return
        // Dynamic journeys leave skipping to JalteZo and close the screen, with no server skip
        // sent from here.
        if (isDynamicJourney()) {
            JalteZo.skipStep(step.stepId.toString())
            navigationEvents.value = JourneyExitEvent()
            return
        }
        // SkipStepTask runs in its own coroutine and is not awaited, so the next step is processed
        // before the skip request completes.
        sendSkippedStep(step)
        // The step's own nextStepId wins over list order. findStepById uses first, so an id that
        // matches no step throws instead of returning null.
        var next = step.nextStepId?.let { findStepById(it.toString()) } ?: getNextStep(step.stepId)
        // isBacksideStep(step, next) is true when this step is a document front and the next one
        // is a back side. Example: steps 1 (front), 2 (back) and 3. Skipping 1 sends 1 and 2 as
        // skipped and processes 3.
        if (next != null && isBacksideStep(step, next)) {
            sendSkippedStep(next)
            next = next.nextStepId?.let { findStepById(it.toString()) } ?: getNextStep(next.stepId)
        }
        // When no next step is found, nothing is processed and the current step stays on screen.
        next?.let { processStep(it) }
    }

    /**
     * Retake on the error feedback screen: the step starts again.
     */
    fun retakeStep() {
        // processStep is called with default arguments, so the prompt shows again unless the
        // step's settings or its submitted state skip it.
        currentStep?.let { processStep(it) }
    }

    /**
     * Done on the steps menu: completes the journey; CompleteJourneyCoroutine hides the loader.
     */
    fun completeJourney() {
        // The loader is shown here, and hiding it is left to the request class that runs next.
        showProgressIndicator(getApplication<Application>().getWhiteLabelString(R.string.loader_message_loading))
        // Sets the request start time in the metric logger just before the request coroutine
        // starts.
        markRequestStart()
        viewModelScope.launch { CompleteJourneyCoroutine(this@JourneyViewModel)() }
    }

    /**
     * Continue later on the steps menu: pauses the journey; PauseJourneyRequest hides the loader.
     */
    fun pauseJourney() {
        showProgressIndicator(getApplication<Application>().getWhiteLabelString(R.string.loader_message_loading))
        markRequestStart()
        viewModelScope.launch { PauseJourneyRequest(this@JourneyViewModel).run() }
    }

    /**
     * Makes the given step current and publishes its prompt, settings and the first screen to show.
     */
    fun processStep(
        step: Step.ProcessingStep,
        skipPrompt: Boolean = false,
        showErrorFeedback: Boolean = false
    ) {
        // Must run before the flags below are set, since isFinishStep and the step settings read
        // currentStep.
        TraceLog(logTag, "processStep ${step.stepId}")
        Log.recordMethod()
        currentStep = step
        // A finish step in a non-menu journey with skipFinishScreen goes straight to the Finish
        // state. A finish step in a menu-based journey, or without skipFinishScreen, takes the
        // last branch.
        if (isFinishStep && !isMenuBased() && WhiteLabel.skipFinishScreen) {
            navigationEvents.setValue(
                StepNavigationEvent(
                    Step.StepType.Finish,
                    listOf(Step.StepState.Finish)
                )
            )
        } else if (!isFinishStep) {
            userPromptTitle.value = step.userPromptTitle
            userPrompt.value = step.userPrompt
            // A missing setting means false; this value is read again below when the first screen
            // is chosen.
            skipPromptScreen.value = step.skipPromptScreen ?: false
            skipConfirmScreen.value = step.skipConfirmScreen ?: false
            // The step's result from the journey summary, or null when the summary has no entry
            // for the step.
            val result = getStepSummary(step)?.result
            // Checked in order. ErrorFeedback is chosen for a submitted step that failed its
            // rules, when feedback was asked for and the step does not skip the error screen.
            // Next, document category selection for a qualifying front side. Next, the prompt,
            // unless it is skipped by setting or argument or the step is already submitted.
            // Otherwise the camera. Example: a step whose result status is NOT_SUBMITTED, with no
            // skip flags, gets Prompt.
            val firstState = if (step.skipErrorScreen != true && result?.status == StepStatus.SUBMITTED &&
                result.hasPassedRules == false && showErrorFeedback
            ) {
                Step.StepState.ErrorFeedback
            } else if (isDocumentCategoryStep(step)) {
                Step.StepState.DocumentCategory
            } else if (skipPromptScreen.value != true && !skipPrompt && !isStepSubmitted(step)) {
                Step.StepState.Prompt
            } else {
                Step.StepState.Camera
            }
            navigationEvents.setValue(
                StepNavigationEvent(
                    step.stepType,
                    listOf(firstState),
                    true
                )
            )
            // The settings below are published after the navigation event, and observers of the
            // new screen read them from these fields.
            imageUrl.value = step.imageUrl
            stepEvents.processingEvent.value = false
            // A step that records its capture session never offers a file upload, whatever
            // allowFileUpload says.
            allowFileUpload.value = step.allowFileUpload && step.recordCaptureSession != true
            // Skipping is turned off in menu-based journeys even for steps that can be skipped.
            skipEnabled.value = (step.canBeSkipped ?: false) && !isMenuBased()
            stepId.value = step.stepId
            selfieActions.value = step.selfieActionsDefinition
            qualityCheckEnabled.value = step.enableQualityCheck
            qualityConfig.value = step.smartCaptureQualityConfig
            // Label of the prompt's action button, looked up through the white-label strings.
            stepAction.value = getApplication<Application>().getWhiteLabelString(R.string.im_ready)
        } else {
            // The finish screen's button reads OK, and the navigation event names no state.
            stepAction.value = getApplication<Application>().getWhiteLabelString(R.string.ok)
            navigationEvents.setValue(StepNavigationEvent(Step.StepType.Finish))
        }
    }

    fun markScreenStart() {
        JalteZoSDKMetricLogger.setScreenStartTime(System.currentTimeMillis())
    }

    fun markRequestStart() {
        JalteZoSDKMetricLogger.setRequestStartTime(System.currentTimeMillis())
    }

    fun compressRecording() {

        // The same journey-id and step-id name is used by hasRecording and uploadRecording, so all
        // three refer to one file per step.
        val recFileName = "${JalteZo.journeyInfo.journeyId}_${currentStep?.stepId}"
        try {
            // When the storage helper returns no file, the method returns without doing anything.
            val recordingFile = JalteZoSDKFileStorageHelper.getRecordingFile(getApplication<Application>(), recFileName) ?: return
            if(recordingFile.exists()) {
                // The step is read once here, since the user may move on before compression ends.
                val stepId = currentStep?.stepId!!
                // The coroutine is not tied to viewModelScope. When this is called on the main
                // thread, Dispatchers.Main dispatches the body later, so the job is stored in
                // compressionJobs before it runs, and its removal at the end finds it.
                val job = GlobalScope.launch(Dispatchers.Main) {
                    val outputFile = JalteZoSDKFileStorageHelper.getRecordingFile(
                        getApplication<Application>(),
                        "${recFileName}_compressed"
                    )
                    (compressionStatuses.value ?: HashMap()).let {
                        // Assigns the map first so that a new map becomes the LiveData value; the
                        // Started entry is then written into the same map.
                        compressionStatuses.value = it
                        it[stepId] = JalteZoVideoCompressionStatus.Started
                    }
                    // Reassigning the same map notifies observers of the change made in place.
                    compressionStatuses.value = compressionStatuses.value
                    try {
                        // Writes the compressed video next to the original under the name with the
                        // _compressed suffix.
                        val compress = JalteZoVideoCompressor.compressVideoSD(recordingFile.path, outputFile?.path)

                        if (compress is JalteZoVideoCompressionStatus.Completed) {
                            // On success the original is deleted and the compressed file is
                            // renamed to the helper's new recording name, so later lookups find
                            // the smaller file.
                            recordingFile.deleteRecursively()
                            val newFile =
                                JalteZoSDKFileStorageHelper.getNewRecordingFile(getApplication(), recFileName)
                            outputFile?.renameTo(newFile)
                            compressionStatuses.value?.let {
                                it[stepId] = compress
                            }
                        } else {
                            // On any other result, the partial output is removed and the original
                            // recording is kept.
                            if ((outputFile?.exists() == true)) {
                                outputFile.deleteRecursively()
                            }
                            compressionStatuses.value?.let {
                                it[stepId] = compress
                            }
                        }
                    } catch (e: Exception) {
                        // An exception during compression deletes the recording for this step and
                        // is logged as a metric event; it does not leave the coroutine.
                        JalteZoSDKFileStorageHelper.deleteRecordingFile(
                            getApplication<Application>(),
                            recFileName
                        )
                        JalteZoSDKMetricLogger.logExceptionEvent(
                            "general_exception",
                            e, null, "AA_AAB_01"
                        )
                    }
                    // Publishes the final status map and then the job map, after this step's job
                    // has been removed from it.
                    compressionStatuses.value = compressionStatuses.value
                    compressionJobs.value?.remove(stepId)
                    compressionJobs.value = compressionJobs.value
                }

                // Creates the map on first use, then stores the job under the step id captured
                // above.
                compressionJobs.value = compressionJobs.value ?: HashMap()
                compressionJobs.value?.set(stepId, job)
            }
        } catch (e: Exception) {
            // Errors while locating the file or launching the job also delete this step's
            // recording.
            JalteZoSDKFileStorageHelper.deleteRecordingFile(
                getApplication<Application>(), recFileName
            )
            JalteZoSDKMetricLogger.logExceptionEvent(
                "general_exception",
                e, null, "AA_AAB_02"
            )
        }
    }

    /**
     * Starts the verification journey.
     * Supports both:
     * Existing sessions (resumes journey)
     * Fresh sessions (starts new journey)
     * Sets up UI and fetches the first step to display.
     */
    fun startJourney() {
        Log.recordMethod()
        showProgressIndicator(getApplication<Application>().getWhiteLabelString(R.string.loader_message_loading))
        viewModelScope.launch {
            // Sent as response_status_code in the finally block: 200 unless an error below
            // replaces it.
            var responseCode = 200
            try {
                markRequestStart()

                // Step 1: Check if resuming existing journey
                val isResuming = JalteZo.resumingExistingJourney
                // Resuming uses the existing journey id; a fresh start sends the collected device
                // info. Each path calls its matching journey callback only after its request
                // returns.
                if (isResuming){
                    repository.resumeJourney(JalteZo.journeyInfo.journeyId)
                    JalteZo.journeyCallback?.onJourneyResumed(JalteZo.journeyInfo)
                } else {
                    repository.startJourney(DeviceInfoProvider.collectDeviceInfo(appContext))
                    JalteZo.journeyCallback?.onJourneyStarted(JalteZo.journeyInfo)
                }

                // The repository calls above are expected to have stored the summary on JalteZo;
                // the mode is read from it.
                val journeySummary = JalteZo.journeySummary.value
                // Falls back to SEQUENTIAL when there is no summary or definition.
                val mode = journeySummary?.journeyDefinition?.workflowMode ?: WorkflowMode.SEQUENTIAL
                workflowMode.value = mode

                // Step 3: Navigate to next step
                getNextStep(-1)?.let {
                    // The first step in the list. In a menu-based journey the finish step is shown
                    // instead when one exists. When the step list is empty or null, nothing is
                    // processed.
                    var nextStep = it
                    if (isMenuBased()) {
                        nextStep = (getFinishStep() ?: it)
                    }
                    processStep(nextStep)
                }
            } catch (e: JalteZoSDKError) {
                // Both error paths publish a remote error that asks for the journey to restart.
                remoteError.setValue(RemoteError(e, NextCorrectiveAction.RESTART_JOURNEY))
                withContext(Dispatchers.Main) {
                    JalteZo.journeyCallback?.onError(e)
                }
                JalteZoSDKMetricLogger.logExceptionEvent(
                    "general_exception", e,
                    api = if (JalteZo.resumingExistingJourney) Constants.RESUME_JOURNEY_URL else Constants.START_JOURNEY_ASYNC_URL
                )
                Log.log(e)
                // The SDK error's own code replaces 200 in the metric.
                responseCode = e.errorCode
            } catch (e : Exception) {
                remoteError.setValue(RemoteError(e, NextCorrectiveAction.RESTART_JOURNEY))
                // Errors other than JalteZoSDKError are reported to the callback and metrics as
                // code 44.
                responseCode = 44
                JalteZo.journeyCallback?.onError(
                    JalteZoSDKError(
                        JalteZoErrorCode.INTERNAL_ERROR,
                        "An unexpected error occurred at server side while processing the request. Please contact technical support for further assistance."
                    )
                )
                JalteZoSDKMetricLogger.logExceptionEvent(
                    "general_exception",
                    e,
                    api = if (JalteZo.resumingExistingJourney) Constants.RESUME_JOURNEY_URL else Constants.START_JOURNEY_ASYNC_URL
                )
            } finally {
                // Runs on success and on failure, so the loader always hides and one request_time
                // metric is logged. Its api_url is the resume or start URL, chosen the same way as
                // for the request.
                hideProgressIndicator()
                progressHidden.value = true
                val dims = arrayListOf<Dimension>()
                val url = if (JalteZo.resumingExistingJourney){
                    Constants.RESUME_JOURNEY_URL
                }else {
                    Constants.START_JOURNEY_ASYNC_URL
                }
                dims.add(Dimension("api_url",url))
                dims.add(Dimension("response_status_code",responseCode.toString()))
                JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
                    "request_time",
                    dims
                )
            }
        }
    }

    /**
     * Missing entries count as 0, so the first call stores 1.
     */
    fun incrementAttempt(stepId: Int) {
        val current = attemptCounts[stepId] ?: 0
        attemptCounts[stepId] = current + 1
    }

    fun incrementRetry(stepId: Int) {
        val current = retryCounts[stepId] ?: 0
        retryCounts[stepId] = current + 1
    }

    /**
     * Same file name as compressRecording; true only when the helper returns a file and it exists
     * on disk.
     */
    fun hasRecording(stepId: Int): Boolean {
        val recordingFileName = "${JalteZo.journeyInfo.journeyId}_$stepId"

        val recFile = JalteZoSDKFileStorageHelper.getRecordingFile(
            getApplication<Application>(), recordingFileName
        )
        return recFile != null && recFile.exists()
    }

    fun isBacksideStep(
        currentStep: Step.ProcessingStep,
        previousStep: Step.ProcessingStep?
    ): Boolean {
        // True only when the first step is a Document front side and the second is a non-null back
        // side. skipStep passes the current and next steps; shouldSkipBackside passes the current
        // and previous ones.
        if (currentStep.stepType == Step.StepType.Document && currentStep.isDocumentSideFront && previousStep != null && previousStep.isDocumentSideBack) {
            return true
        }
        return false
    }

    fun isDocumentCategoryStep(processingStep: Step.ProcessingStep): Boolean {

        // Only a Document front side whose backside behavior is null or DependsOnDoc can qualify.
        if (processingStep.stepType == Step.StepType.Document && processingStep.isDocumentSideFront && (processingStep.backsideBehavior == null || processingStep.backsideBehavior == Step.BacksideBehavior.DependsOnDoc)) {
            // Returns false when the selection method is set to anything other than Manual or
            // Model; a null selection or method counts as manual.
            if (processingStep.documentCategorySelection?.selectionMethod != null && !(processingStep.documentCategorySelection?.selectionMethod == Step.DocumentCategorySelectionMethod.Manual) && !(processingStep.documentCategorySelection?.selectionMethod == Step.DocumentCategorySelectionMethod.Model)) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * False when the step or its NFC config is null; otherwise the config's performNFC flag.
     */
    fun isNfcRequired(step: Step.ProcessingStep?): Boolean {
        if (step != null) {
            val nfcConfig = step.nfcConfig
            if (nfcConfig != null) {
                return nfcConfig.performNFC
            }
        }
        return false
    }

    /**
     * True for a step that reads a document chip, the only step an NFC scan can submit.
     */
    fun canProcessStep(step: Step.ProcessingStep?): Boolean = step != null && isNfcRequired(step)

    fun isStepSubmitted(step: Step.ProcessingStep): Boolean {
        val stepSummary = getStepSummary(step)
        // A step with no summary or no result also counts as submitted, because null differs from
        // NOT_SUBMITTED. processStep then goes straight to the camera for it.
        return stepSummary?.result?.status != StepStatus.NOT_SUBMITTED
    }

    fun getStepSummary(processingStep: Step.ProcessingStep): JourneySummaryInternal.StepSummary? {
        val journeySummary = JalteZo.journeySummary.value
        // The first summary whose definition has the same step id, or null when no summary is
        // loaded.
        return journeySummary?.stepSummaries?.firstOrNull {
            it.definition.stepId == processingStep.stepId
        }
    }

    fun findStepById(stepId: String): Step.ProcessingStep? {
        // Returns null only when no step list is loaded. A missing id throws
        // NoSuchElementException, and text that is not a number throws NumberFormatException.
        return JalteZo.journeySteps?.first { it.stepId == stepId.toInt() }
    }

    fun getNextStep(stepId: Int): Step.ProcessingStep? {
        // -1 means the journey start and gives the first step, or null for an empty list.
        if (stepId == -1) {
            return JalteZo.journeySteps?.firstOrNull()
        }

        JalteZo.journeySteps?.let {
            // Example: with step ids 3, 7 and 9, the id 7 gives step 9, while 9 or an unknown id
            // gives null.
            val indexOfFirst = it.indexOfFirst { it.stepId == stepId }
            if (indexOfFirst > -1) {
                // An id found at the last position, or not found, returns null.
                return it.getOrNull(indexOfFirst + 1)
            }
        }
        return null
    }

    /**
     * Fire-and-forget: the caller does not wait for the skip request, and its result is handled
     * inside SkipStepTask.
     */
    fun sendSkippedStep(step: Step.ProcessingStep) {
        viewModelScope.launch {
            SkipStepTask(this@JourneyViewModel, step).run()
        }
    }

    /**
     * Determines if a backside capture operation should be skipped based on step configuration
     * and the relationship between consecutive steps.
     **/
    fun shouldSkipBackside(currentStep: Step.ProcessingStep): Boolean {
        // Reads the step stored in previousStep, which is null until something sets it, and then
        // no step counts as a back side.
        val previousStep = this.previousStep
        val isBacksideStep = isBacksideStep(currentStep, previousStep)
        val backsideBehavior = currentStep.backsideBehavior

        // Skip only a back side that follows its front and is configured Never, or one whose
        // behavior is null or DependsOnDoc on a one-sided document. Example: behavior DependsOnDoc
        // with isOneSidedDocument true gives true.
        return isBacksideStep && (
                backsideBehavior == Step.BacksideBehavior.Never ||
                        (
                                (backsideBehavior == null || backsideBehavior == Step.BacksideBehavior.DependsOnDoc) &&
                                        currentStep.isOneSidedDocument
                                )
                )
    }

    /**
     * Requests a data URL from the remote service for uploading step-related data.
     **/
    suspend fun requestUploadDataUrl(currentStep: Step.ProcessingStep): UploadDataUrlResponse? {
        // Taken before the request and passed to the metric, so the elapsed time covers only this
        // call.
        val urlStartTime = System.currentTimeMillis()
        var apiStatusCode = 200
        var result: UploadDataUrlResponse? = null
        try {
            // Only JalteZoSDKError is caught here. Other exceptions propagate after the metric is
            // logged with status 200, and uploadStepRecording catches them.
            result = repository.requestDataUrl(currentStep.stepId, currentStep.stepType!!, uploadDelay)
        } catch (e: JalteZoSDKError) {
            apiStatusCode = e.errorCode
            JalteZoSDKMetricLogger.logExceptionEvent(
                "general_exception", e,
                api = Constants.GET_UPLOAD_DATA_URL
            )
        } finally {
            // Step id is passed explicitly, since currentStep may already differ when this runs;
            // capture and cancel dimensions are left out.
            val dimensions = buildMetricDimensions(
                includeCapture = false,
                includeCancel = false,
                stepIdArg = currentStep.stepId
            )
            dimensions.add(
                Dimension(
                    "api_url",
                    Constants.GET_UPLOAD_DATA_URL
                )
            )
            dimensions.add(
                Dimension(
                    "response_status_code",
                    apiStatusCode.toString()
                )
            )
            JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
                "request_time",
                dimensions, urlStartTime
            )
        }
        // Null when the request failed with JalteZoSDKError.
        return result
    }


    /**
     * Uploads a video recording associated with a step to a provided URL.
     **/
    suspend fun uploadRecording(currentStep: Step.ProcessingStep, uploadUrl: String) {
        // Check if a recording exists for the given step ID
        if (!hasRecording(currentStep.stepId)) return
        // Start time for this upload's request_time metric.
        val startTime = System.currentTimeMillis()
        var statusCode = 200
        // recordingFile is not null here, since hasRecording just found the same name.
        try {
            // Construct the recording file name
            val recordingFileName = "${JalteZo.journeyInfo.journeyId}_${currentStep.stepId}"

            // Retrieve the recording file from storage
            val recordingFile = JalteZoSDKFileStorageHelper.getRecordingFile(
                getApplication<Application>(), recordingFileName
            )
            // Upload the video to the specified URL
            repository.uploadVideo(JalteZo.journeyInfo.journeyId, uploadUrl, recordingFile!!,videoUploadStatus)

        } catch (e: JalteZoSDKError) {
            // An SDK error is logged and its code replaces 200 in the metric; other exceptions
            // pass to the caller after the finally block.
            e.printStackTrace()
            JalteZoSDKMetricLogger.logExceptionEvent(
                "general_exception", e, api = uploadUrl
            )
            statusCode = e.errorCode
        } finally {
            val timeElapsedDims = buildMetricDimensions(
                includeCapture = false,
                includeCancel = false,
                stepIdArg = currentStep.stepId
            )
            timeElapsedDims.add(Dimension("api_url", uploadUrl))
            timeElapsedDims.add(
                Dimension("response_status_code", statusCode.toString())
            )
            JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
                "request_time", timeElapsedDims, startTime
            )
        }
    }

    /**
     * Requests an upload URL for the step, publishes its record id and uploads the step's recording.
     **/
    suspend fun uploadStepRecording(currentStep: Step.ProcessingStep) {
        // Catches any exception from the URL request or the upload and logs it, so callers never
        // see an upload failure.
        try {
            val response = requestUploadDataUrl(currentStep)
            if (response != null) {
                // postValue is used because this suspend function may run off the main thread.
                recordIds.postValue(response.recordId)
                // Skipped when no URL was returned; uploadRecording itself returns at once when
                // the step has no recording.
                uploadRecording(currentStep, response.uploadUrl)
            }
        } catch (e: Exception) {
            JalteZoSDKMetricLogger.logExceptionEvent(
                "general_exception",
                e, null, "AA_AAA_01"
            )
        }
    }

    fun processImage(
        bitmap: Bitmap? = null,
        metadata: HashMap<String, String>? = null,
        videoOnly: Boolean = false,
        callback: ((Boolean) -> Unit)? = null,
    ) = viewModelScope.launch {
        // Returns the Job, so callers can wait for it or cancel it. A null metadata map becomes an
        // empty one.
        ProcessNextStep(this@JourneyViewModel, bitmap, metadata ?: HashMap(), videoOnly, callback).run()
    }

    suspend fun processUpload(
        currentStep: Step.ProcessingStep,
        data: ByteArray?,
        startTime: Long,
        noFaceBitmap: Bitmap? = null,
        faceImageMetadata: HashMap<String, String>? = null,
        videoOnly: Boolean = false,
    ) {
        TraceLog(logTag, "processUpload(${currentStep.stepId})")
        // Marks the step as in progress in place and republishes the map; when no map is set yet,
        // nothing is marked.
        JalteZo.stepsInProgress.value?.let {
            it[currentStep.stepId] = true
            JalteZo.stepsInProgress.postValue(JalteZo.stepsInProgress.value)
        }
        markRequestStart()
        stepMetadata.endTime = System.currentTimeMillis()
        var responseStatus = 200
        try {
            // In video-only mode there is no image upload; otherwise StepUploadTask starts on the
            // IO dispatcher outside viewModelScope.
            val uploadJob = if (videoOnly) {
                TraceLog("Selfie_Upload", "only submitting video")
                null
            } else
                GlobalScope.async(Dispatchers.IO) {
                    StepUploadTask(
                        this@JourneyViewModel, currentStep, data, noFaceBitmap, faceImageMetadata ?: HashMap(), startTime
                    ).run()
                }
            // Recording processing runs only for steps that record and still have a recording
            // file. It is awaited first, while the image upload keeps running.
            if (currentStep.recordCaptureSession == true && hasRecording(currentStep.stepId)) {
                videoUploadStatus.postValue(UploadVideoStatus.Started)
                GlobalScope.async(Dispatchers.IO) {
                    StepProcessTask(this@JourneyViewModel, currentStep).run()
                }.await()
            }
            // Awaiting rethrows an error thrown inside StepUploadTask, so its JalteZoSDKError
            // reaches the catch below.
            uploadJob?.await()
            TraceLog(logTag, "processUpload finished (${currentStep.stepId})")
            stepEvents.processingEvent.postValue(false)
            // Set only after both uploads succeed.
            JalteZo.lastProcessedStepId = currentStep.stepId.toString()

        } catch (e: JalteZoSDKError) {
            TraceLog(logTag, "processUpload error ${e.message} ")
            JalteZoSDKMetricLogger.logExceptionEvent(
                "general_exception",
                e,
                buildMetricDimensions(),
                api = Constants.PROCESS_STEP_URL
            )
            // This code replaces 200 in the request_time metric. The error notifier must run on
            // the main thread.
            responseStatus = e.errorCode
            withContext(Dispatchers.Main) {
                JourneyErrorNotifier(this@JourneyViewModel, e).report()
            }
        } catch (e: InterruptedException) {
            TraceLog(logTag, "processUpload error ${e.message} ")
        } finally {
            // The step is no longer marked in progress after success or failure.
            JalteZo.stepsInProgress.value?.set(currentStep.stepId, false)
            JalteZo.stepsInProgress.postValue(JalteZo.stepsInProgress.value)

            // Built before incrementAttempt, so the first upload of a step reports attempt_id 0
            // and later ones 1, 2 and so on.
            val dims =
                buildMetricDimensions(
                    includeCapture = false,
                    includeCancel = false,
                    stepIdArg = currentStep.stepId
                )

            dims.add(Dimension("api_url", Constants.PROCESS_STEP_URL))
            dims.add(Dimension("response_status_code", responseStatus.toString()))
            JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
                "request_time", dims
            )

            // Counts failed attempts as well as successful ones.
            incrementAttempt(currentStep.stepId)

            // processingEvent is set to false on success above; it is read on the main thread,
            // after that posted value. In dynamic journeys the notifier runs a pending confirmStep.
            withContext(Dispatchers.Main) {
                if (stepEvents.processingEvent.value == false) {
                    ProcessCompletedNotifier(this@JourneyViewModel).report()
                }
            }
        }
    }


    /**
     * Builds metric event dimensions for the given step.
     */
    fun buildMetricDimensions(
        includeCapture: Boolean = true,
        includeOverlay: Boolean = false,
        includeLatency: Boolean = false,
        includeCancel: Boolean = true,
        stepIdArg: Int = -1,
        attemptArg: Int = -1
    ): ArrayList<Dimension> {
        // Arguments at -1 mean that the current step and its stored attempt count are used.
        val dims = arrayListOf<Dimension>()

        // Example: with no stepIdArg and current step 5, dimensions are for step 5; with no
        // current step, for step 0.
        val stepId = if (stepIdArg >= 0) stepIdArg else (currentStep?.stepId ?: 0)
        // When reading the journey id throws, the journey_id dimension is left out and the rest
        // are still built.
        try {

            dims.add(Dimension("journey_id", JalteZo.journeyInfo.journeyId))
        } catch (ex: kotlin.UninitializedPropertyAccessException) {
            ex.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Sets the step count as a common dimension on the metric logger rather than in the
        // returned list.
        JalteZo.journeySteps?.let {
            JalteZoSDKMetricLogger.addCommonDimension("total_steps_number", it.size.toString())
        }

        dims.add(Dimension("step_id", stepId.toString()))
        // Looks up the step type through findStepById, so it follows that method's rules for
        // unknown ids.
        dims.add(Dimension("step_type", findStepById(stepId.toString())?.stepType.toString()))

        // Capture dimensions need a non-empty capture type and includeCapture; capture_method is
        // added only when it is also set.
        if (!stepMetadata.captureType.isNullOrEmpty() && includeCapture) {
            if (!stepMetadata.captureMethod.isNullOrEmpty()) dims.add(
                Dimension(
                    "capture_method", stepMetadata.captureMethod
                )
            )
            dims.add(Dimension("image_resolution", stepMetadata.imageResolution))
            dims.add(Dimension("capture_type", stepMetadata.captureType))
            dims.add(Dimension("media_source", stepMetadata.mediaSource))

            // Overlay settings fall back to aspect ratio 1.7 and to 0 for the two display flags
            // when no step is current.
            if (includeOverlay) {
                dims.add(
                    Dimension(
                        "sdk_overlay_aspect_ratio",
                        (currentStep?.documentOverlayAspectRatio ?: 1.7f).toString()
                    )
                )
                dims.add(Dimension("device_orientation", deviceOrientation.value))
                dims.add(
                    Dimension(
                        "sdk_display_document_watermark",
                        if ((currentStep?.showDocumentWatermark == true)) "1" else "0"
                    )
                )
                dims.add(
                    Dimension(
                        "sdk_always_display_capture_button",
                        if ((currentStep?.alwaysDisplayCaptureButton == true)) "1" else "0"
                    )
                )
            }
        }
        if (includeLatency) {
            latency?.let {
                dims.add(Dimension("object_detection_frame_latency", it.objectDetectionFrameLatency))
                dims.add(Dimension("ocr_frame_latency", it.ocrFrameLatency))
                dims.add(Dimension("quality_frame_latency", it.qualityFrameLatency))
                dims.add(Dimension("face_frame_latency", it.faceFrameLatency))
            }
        }

        // Example: no attemptArg and attemptCounts holding 2 for the step gives attempt_id 2.
        val currentAttemptId = if (attemptArg >= 0) attemptArg else (attemptCounts[stepId] ?: 0)
        dims.add(Dimension("attempt_id", currentAttemptId.toString()))
        dims.add(Dimension("sdk_retry_no", (retryCounts[stepId] ?: 0).toString()))
        // A pending cancel is reported once and then cleared, so the next call adds no
        // cancel_type.
        if (cancelRequested.value == true && includeCancel) {
            dims.add(Dimension("cancel_type", cancelType.value))
            cancelRequested.setValue(false)
        }
        // Removes every dimension matched by EmptyValueFilter before the list is returned.
        dims.removeAll(EmptyValueFilter)
        return dims
    }


    /**
     * Inner class, so its events belong to one view model.
     */
    inner class StepEvents {
        var processingStep: Step.ProcessingStep? = null
        val loadingEvent: SingleLiveEvent<Boolean> = SingleLiveEvent<Boolean>()
        val messageEvent: SingleLiveEvent<String> = SingleLiveEvent<String>()
        /**
         * processStep sets this to false when a step opens, and processUpload posts false on
         * success. processUpload's finally reads it to decide whether completion is reported.
         */
        val processingEvent: SingleLiveEvent<Boolean> = SingleLiveEvent<Boolean>()
    }



    @Suppress("UNCHECKED_CAST")
    class JourneyViewModelFactory(
        private val application: Application,
        private val repository: JourneyApi
    ) : ViewModelProvider.AndroidViewModelFactory(application) {
        /**
         * Always builds a JourneyViewModel with the stored application and repository, whatever
         * modelClass asks for; the cast to T is unchecked.
         */
        override fun <T : ViewModel> create(
            modelClass: Class<T>, extras: CreationExtras
        ): T {
            return JourneyViewModel(application, repository) as T
        }
    }

}
