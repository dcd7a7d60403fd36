/*
 * Holds the SDK's process-wide session state in one object and moves it through initialize,
 * journey start or resume, per-step actions and unload. initialize checks the client key and sets
 * sdkState to ERROR or INITIALIZING before starting a coroutine. The start and resume calls store
 * their parameters in shared fields, then act on sdkState: they fail, wait on a registered
 * listener, or launch the journey. The dynamic-mode calls (startStep, confirmStep, skipStep,
 * finishDynamicJourney) check mode, state and step id against journeySteps before starting
 * background work. unloadSDK clears most fields and returns sdkState to NOT_INITIALIZED.
 */
package com.jaltezo.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.journey.nav.EventHandlerRegistry
import com.jaltezo.common.data.models.JalteZoSDKThemeInternal
import com.jaltezo.common.log.Log
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JalteZoSDKTheme
import com.jaltezo.sdk.data.models.IntroScreen
import com.jaltezo.sdk.data.models.JourneyInfo
import com.jaltezo.sdk.data.models.JourneySummary
import com.jaltezo.sdk.data.models.JourneySummaryInternal
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepResult
import com.jaltezo.sdk.intro.JalteZoSDKIntroActivity
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.sdk.journey.common.JourneyMode
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Suppress("MemberVisibilityCanBePrivate", "unused")
object JalteZo {

    /**
     * The journey and step calls check this value. In the code here, initialize sets ERROR or
     * INITIALIZING, startOrResumeJourney sets JOURNEY_INVOKED and clearCachedItems sets
     * NOT_INITIALIZED.
     */
    internal var sdkState: SDKInitializationState = SDKInitializationState.NOT_INITIALIZED
    internal var authorizationToken: String? = null
    /**
     * Assigned at the start of startOrResumeJourneyInternal, before any state check. Reading it
     * earlier throws UninitializedPropertyAccessException; getMessageForInvalidStep reads it only
     * after the JOURNEY_INVOKED check has passed.
     */
    internal lateinit var journeyDefinitionId: String
    internal var referenceNo: String? = null
    internal var locale: String? = null
    internal var customerId: String? = null
    internal var journeyDefinitionSteps: List<Step.ProcessingStep>? = null
    internal var journeyCallback: JalteZoSDKCallback? = null
    internal var stepCallback: JalteZoSDKStepCallback? = null
    /**
     * Setting this to null, as clearCachedItems does, makes isAllowFinish compute false.
     */
    internal var journeySummary = MutableLiveData<JourneySummaryInternal>()
    /**
     * Keyed by an Int, where true means that entry is still running; a single true value blocks
     * finishing. Changing the map in place does not notify isAllowFinish; only assigning a new
     * value does.
     */
    internal val stepsInProgress: MutableLiveData<HashMap<Int, Boolean>> =
        MutableLiveData(HashMap())
    /**
     * Recomputed whenever either source emits. As a MediatorLiveData it follows its sources only
     * while it has an active observer.
     */
    val isAllowFinish: MediatorLiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(journeySummary) { value = checkIsAllowFinish() }
        addSource(stepsInProgress) { value = checkIsAllowFinish() }
    }
    /**
     * The step most recently sent through startStep or startStepFromFileUpload. startStepInternal
     * clears lastProcessedStepId at the same moment, which lets confirmStep tell a step still
     * processing from one that has finished.
     */
    private var lastCapturedStepId = ""
    /**
     * confirmStepInternal matches this first; when it equals the given id, the confirmation is
     * sent at once.
     */
    internal var lastProcessedStepId = ""
    internal var introScreenData: IntroScreen? = null
    internal var preferredTheme: JalteZoSDKThemeInternal = JalteZoSDKThemeInternal.SYSTEM_DEFAULT
    internal var journeySteps: List<Step.ProcessingStep>? = null
    /**
     * Created by the resume calls from the caller's journeyId. Code must test
     * ::journeyInfo.isInitialized before reading it, as finishDynamicJourneyInternal and
     * getJourneySummary do.
     */
    internal lateinit var journeyInfo: JourneyInfo
    internal var resumingExistingJourney: Boolean = false
    internal var initializerError: JalteZoSDKError? = null
    /**
     * A deferred confirmation that confirmStepInternal stores when a step is captured but not yet
     * processed. It is cleared when a confirmation is sent directly and on unload.
     */
    internal var processCompletedCallback: ((Step.ProcessingStep) -> Unit)? = null
    internal var journeyMode: JourneyMode = JourneyMode.AUTO
    internal val stepResults: HashMap<String, StepResult> = HashMap()
    internal var isPollingActive = false
    /**
     * Replaced with a new random UUID by each initialize call that is not skipped, and passed to
     * the metric logger when a journey is invoked.
     */
    internal var sdkSessionId = ""


    /**
     * Initializes the JalteZo SDK with the provided client key.
     *
     * @param clientKey The client key used to identify and authorize the SDK session.
     * @param theme The theme to use for the SDK.
     * @param onError A callback triggered when an error occurs during initialization.
     *                Receives an [JalteZoSDKError] with error details.
     */
    @Synchronized
    fun initialize(clientKey: String, theme: JalteZoSDKTheme, onError: (JalteZoSDKError) -> Unit) {
        // A call made while an earlier initialization is still running returns without changing
        // any state and without calling onError.
        if (sdkState == SDKInitializationState.INITIALIZING) {
            return
        }
        // Reset before the key check so that a rejected key leaves no steps from an earlier
        // session; with a null list, stepIdExists rejects every id.
        journeySteps = null
        sdkSessionId = UUID.randomUUID().toString()
        initializerError = null

        // Only DARK and LIGHT map directly; SYSTEM_DEFAULT and any other value fall to the else
        // branch.
        preferredTheme = when (theme) {
            JalteZoSDKTheme.DARK -> {
                JalteZoSDKThemeInternal.DARK
            }
            JalteZoSDKTheme.LIGHT -> {
                JalteZoSDKThemeInternal.LIGHT
            }
            else -> {
                JalteZoSDKThemeInternal.SYSTEM_DEFAULT
            }
        }

        // The key must be Base64 without line wrapping, and its decoded text may hold only ASCII
        // letters, digits, '=' and spaces. An empty key, a decode exception, or text such as
        // "ab-12" (the '-' fails the regex) all give an empty string.
        val validClientKey = if (clientKey.isEmpty()) "" else try {
            val base64decoded = String(
                Base64.decode(clientKey, Base64.NO_WRAP),
            )
            if (base64decoded.matches(Regex("[a-zA-Z\\d= ]+")))
                base64decoded
            else throw Exception()
        } catch (exception: Exception) {
            ""
        }

        // Error 11 goes to onError on the caller's thread before any coroutine starts. Because
        // sdkState becomes ERROR, later start calls report this same stored error.
        if (validClientKey.isEmpty()) {
            initializerError = JalteZoSDKError(
                11,
                "Invalid/Empty Parameter (Client key is empty or Invalid)"
            )
            sdkState = SDKInitializationState.ERROR
            onError.invoke(initializerError!!)
        } else {
            // The state becomes INITIALIZING before the launch, so a start call made in the
            // meantime takes the listener path instead of failing.
            sdkState = SDKInitializationState.INITIALIZING
            GlobalScope.launch(Dispatchers.Main) { InitializeSdk(validClientKey, onError) }
        }
    }

    @Deprecated(
        "This method is Deprecated",
        ReplaceWith("JalteZo.initialize(clientKey, theme, onError)", "com.jaltezo.sdk.data.models.JalteZoSDKTheme"),
        DeprecationLevel.WARNING
    )
    @Synchronized
    fun initialize1(
        clientKey: String,
        theme: JalteZoSDKTheme? = JalteZoSDKTheme.SYSTEM_DEFAULT,
        onError: (JalteZoSDKError) -> Unit
    ) {
        // A null theme is treated as SYSTEM_DEFAULT.
        initialize(clientKey, theme ?: JalteZoSDKTheme.SYSTEM_DEFAULT, onError)
    }

    private fun startOrResumeJourneyInternal(
        context: Context,
        journeyDefinitionId: String,
        referenceNo: String?,
        locale: String? = null,
        journeyMode: JourneyMode,
        journeyCallback: JalteZoSDKCallback,
        stepCallback: JalteZoSDKStepCallback?,
    ) {
        // The parameters are stored before the state check because startOrResumeJourney reads
        // journeyDefinitionId and referenceNo from these fields; only the context is passed on to
        // it and to the listener.
        this.journeyMode = journeyMode
        this.journeyDefinitionId = journeyDefinitionId
        this.locale = locale
        this.referenceNo = referenceNo
        this.journeyCallback = journeyCallback
        this.stepCallback = stepCallback

        when (sdkState) {
            SDKInitializationState.NOT_INITIALIZED -> {
                journeyCallback.onError(
                    JalteZoSDKError(
                        JalteZoErrorCode.SDK_NOT_INITIALIZED,
                        "SDK is not initialized. Please Call JalteZo.initialize() first"
                    )
                )
            }

            SDKInitializationState.INITIALIZING -> {
                // Continue once initialization reports its final state
                EventHandlerRegistry.handlers[SDKInitializationState::class] =
                    SdkInitializationStateListener(context) as (Any) -> Unit
            }

            // Falls back to a generic INTERNAL_ERROR only when no initializer error was recorded.
            SDKInitializationState.ERROR -> {
                journeyCallback.onError(
                    initializerError ?: JalteZoSDKError(
                        JalteZoErrorCode.INTERNAL_ERROR,
                        "An unexpected error occurred at server side while processing the request. Please contact technical support for further assistance."
                    )
                )
            }

            else -> {
                // Reached for INITIALIZED and also for JOURNEY_INVOKED, so a second start call
                // during an active journey launches the journey again with the newly stored
                // parameters.
                startOrResumeJourney(context)
            }
        }
    }

    internal fun startOrResumeJourney(context: Context) {
        // Set before the coroutine launches, so step calls made right after this pass their
        // JOURNEY_INVOKED check.
        sdkState = SDKInitializationState.JOURNEY_INVOKED
        JalteZoSDKMetricLogger.init(context, sdkSessionId, journeyDefinitionId, referenceNo)
        GlobalScope.launch(Dispatchers.IO) { StartJourneyCoroutine(context)() }
    }

    private fun startStepInternal(
        context: Context,
        stepId: String,
        fileBytes: ByteArray? = null
    ) {
        // Checks run in this order: journey state, then mode, then step id. The first failure is
        // reported through journeyCallback and the method stops; if the callback is null, for
        // example after unload, nothing is reported.
        if (sdkState != SDKInitializationState.JOURNEY_INVOKED) {
            journeyCallback?.onError(
                JalteZoSDKError(
                    JalteZoErrorCode.JOURNEY_NOT_STARTED,
                    "You need to call startDynamicJourney or resumeDynamicJourney before you call startStep"
                )
            )
            return
        }

        if (journeyMode == JourneyMode.DYNAMIC) {
            if (stepIdExists(stepId)) {
                if (fileBytes != null) {
                    // The bytes go to a temp file only to measure their size, and the file is
                    // deleted once measured. The upload below sends fileBytes itself.
                    val tempFile = File.createTempFile("iw_" + System.currentTimeMillis() + "_", null)
                    try {
                        FileOutputStream(tempFile).use { it.write(fileBytes) }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                    // Worked example: 5,000,000 bytes / 1024 ≈ 4882.8 KB, and / 1024 ≈ 4.77 MB,
                    // which is above 4.0 and rejected. Exactly 4,194,304 bytes gives 4.0 and is
                    // accepted.
                    val fileSizeInBytes = tempFile.length().toDouble()
                    tempFile.delete()
                    val fileSizeInKB = fileSizeInBytes / 1024
                    val fileSizeInMB = fileSizeInKB / 1024
                    if (fileSizeInMB > 4.0) {
                        journeyCallback?.onError(
                            JalteZoSDKError(
                                JalteZoErrorCode.FILE_TOO_LARGE,
                                "Provided file size is exceeding the maximum file size"
                            )
                        )
                        return
                    }
                    // The capture is recorded and lastProcessedStepId cleared before the submit
                    // starts. A confirmStep that arrives during processing then matches
                    // lastCapturedStepId and is deferred.
                    lastCapturedStepId = stepId
                    lastProcessedStepId = ""
                    stepCallback?.onStepCaptured(stepId, null, null)
                    // onStepCaptured has already returned on the caller's thread before this
                    // submission runs on the main dispatcher.
                    GlobalScope.launch(Dispatchers.Main) { SubmitStepCoroutine(stepId, fileBytes)() }
                } else {
                    this.lastCapturedStepId = stepId
                    this.lastProcessedStepId = ""
                    // Without file bytes, the step goes to the journey activity, which gets the id
                    // through the "stepId" extra.
                    val intent = Intent(context, JalteZoSDKJourneyActivity::class.java).apply {
                        putExtra("stepId", stepId)
                    }
                    context.startActivity(intent)
                }
            } else {
                journeyCallback?.onError(
                    JalteZoSDKError(
                        JalteZoErrorCode.INVALID_STEP_ID,
                        getMessageForInvalidStep(stepId)
                    )
                )
            }
        } else {
            journeyCallback?.onError(
                JalteZoSDKError(
                    JalteZoErrorCode.ACTION_NOT_SUPPORTED,
                    "This method is not supported in this Journey Mode"
                )
            )
        }
    }

    internal fun confirmStepInternal(stepId: String) {
        if (journeyMode != JourneyMode.DYNAMIC) {
            journeyCallback?.onError(
                JalteZoSDKError(JalteZoErrorCode.ACTION_NOT_SUPPORTED, "This method is not supported in this Journey Mode")
            )
            return
        }
        if (sdkState != SDKInitializationState.JOURNEY_INVOKED) {
            journeyCallback?.onError(
                JalteZoSDKError(JalteZoErrorCode.SDK_NOT_INITIALIZED, "SDK is not initialized. Please Call JalteZo.initialize() first")
            )
            return
        }
        if (!stepIdExists(stepId)) {
            journeyCallback?.onError(JalteZoSDKError(JalteZoErrorCode.INVALID_STEP_ID, "Step id is invalid"))
            return
        }
        // Branch order matters. A step that has finished processing matches lastProcessedStepId
        // and is confirmed now. A step still being processed matches lastCapturedStepId. Any other
        // valid id is reported as not started.
        when (stepId) {
            lastProcessedStepId -> {
                // The pending action is cleared first, so only this direct request confirms the
                // step.
                processCompletedCallback = null
                GlobalScope.launch(Dispatchers.Main) { ConfirmStepRequest(stepId) }
            }
            // Processing still running: confirm once it completes
            lastCapturedStepId -> {
                // Only the latest deferred confirmation is kept; a second call replaces the first.
                processCompletedCallback = ConfirmStepAction(stepId)
            }
            else -> {
                journeyCallback?.onError(
                    JalteZoSDKError(
                        JalteZoErrorCode.STEP_NOT_STARTED,
                        "Step is not started, please trigger startStep(...) and call confirmStep(...) after onStepResult(...) is triggered"
                    )
                )
            }
        }
    }

    /**
     * Unlike startStep, this checks mode before state, and it reports any state other than
     * JOURNEY_INVOKED as SDK_NOT_INITIALIZED.
     */
    private fun skipStepInternal(stepId: String) {
        if (journeyMode != JourneyMode.DYNAMIC) {
            journeyCallback?.onError(
                JalteZoSDKError(JalteZoErrorCode.ACTION_NOT_SUPPORTED, "This method is not supported in this Journey Mode")
            )
            return
        }
        if (sdkState == SDKInitializationState.JOURNEY_INVOKED) {
            if (!stepIdExists(stepId)) {
                journeyCallback?.onError(JalteZoSDKError(JalteZoErrorCode.INVALID_STEP_ID, getMessageForInvalidStep(stepId)))
                return
            }
            // Skipping leaves lastCapturedStepId and lastProcessedStepId unchanged.
            GlobalScope.launch(Dispatchers.IO) { skipStepCoroutine(stepId) }
            return
        }
        journeyCallback?.onError(
            JalteZoSDKError(JalteZoErrorCode.SDK_NOT_INITIALIZED, "SDK is not initialized. Please Call JalteZo.initialize() first")
        )
    }

    /**
     * The journey can be finished only in dynamic mode, in JOURNEY_INVOKED state, and with a
     * journeyInfo that exists and has a non-empty id.
     */
    private fun finishDynamicJourneyInternal() {
        if (journeyMode != JourneyMode.DYNAMIC) {
            journeyCallback?.onError(
                JalteZoSDKError(JalteZoErrorCode.ACTION_NOT_SUPPORTED, "This method is not supported in this Journey Mode")
            )
        } else if (sdkState != SDKInitializationState.JOURNEY_INVOKED) {
            journeyCallback?.onError(
                JalteZoSDKError(JalteZoErrorCode.SDK_NOT_INITIALIZED, "SDK is not initialized. Please Call JalteZo.initialize() first")
            )
        } else if (::journeyInfo.isInitialized && journeyInfo.journeyId.isNotEmpty()) {
            GlobalScope.launch(Dispatchers.IO) { CompleteJourneyRequest() }
        } else {
            journeyCallback?.onError(JalteZoSDKError(JalteZoErrorCode.INTERNAL_ERROR, "No active journey found"))
        }
    }

    private fun getJourneySummaryInternal(
        journeyId: String,
        callback: (JourneySummary?, JalteZoSDKError?) -> Unit
    ) {
        // Whitespace-only ids count as empty: "  " trims to "" and returns INVALID_PARAMETERS
        // before the mode is checked.
        val error = if (journeyId.trim().isEmpty()) {
            JalteZoSDKError(JalteZoErrorCode.INVALID_PARAMETERS, "Journey id is invalid")
        } else if (journeyMode != JourneyMode.DYNAMIC) {
            JalteZoSDKError(JalteZoErrorCode.ACTION_NOT_SUPPORTED, "This method is not supported in this Journey Mode")
        } else if (!::journeyInfo.isInitialized || journeyId != journeyInfo.journeyId) {
            JalteZoSDKError(JalteZoErrorCode.NO_ACTIVE_JOURNEY_FOUND, "No active journey found")
        } else {
            // Both a ready SDK and an invoked journey may fetch the summary, and the launched
            // request delivers the result. Every error branch here instead passes its error back
            // synchronously through the call below.
            if (sdkState == SDKInitializationState.INITIALIZED ||
                sdkState == SDKInitializationState.JOURNEY_INVOKED
            ) {
                GlobalScope.launch(Dispatchers.Main) { GetJourneySummary(journeyId, callback) }
                return
            }
            JalteZoSDKError(JalteZoErrorCode.SDK_NOT_INITIALIZED, "SDK is not initialized. Please Call JalteZo.initialize() first")
        }
        callback.invoke(null, error)
    }

    private fun stepIdExists(stepId: String): Boolean {
        // Each step's id is compared through toString(), so the caller's text must match that form
        // exactly. A null step list, an unknown id or a Finish step all return false.
        val step = journeySteps?.firstOrNull { it.stepId.toString() == stepId }
        return step != null && step.stepType != Step.StepType.Finish
    }

    private fun getMessageForInvalidStep(stepId: String): String {
        return buildString {
            append("The Step ID you provided ")
            append(stepId)
            append(" is not part of the Flow ")
            append(journeyDefinitionId)
            append(" \n")
            append("These steps are available in this flow:\n\n")
            val steps: MutableList<String> = mutableListOf()
            journeySteps?.forEach {
                // Back sides of Document steps and all Finish steps are left out of the list. Each
                // remaining step becomes one line giving its id, type and title; a null step list
                // gives an empty list.
                if (it.stepType == Step.StepType.Document && it.isDocumentSideBack)
                    return@forEach
                if (it.stepType == Step.StepType.Finish) {
                    return@forEach
                }
                steps.add("${it.stepId} of type ${it.stepType} with name ${it.stepTitle}")
            }
            append(steps.joinToString("\n"))
        }
    }

    // Finishing is allowed when the journey result allows it and no step is still in progress
    private fun checkIsAllowFinish(): Boolean {
        // Example: with allowFinish true, the map {1=false, 2=true} gives false, while {1=false,
        // 2=false} or an empty map gives true. A null summary, null result or null map gives
        // false.
        return journeySummary.value?.journeyResult?.allowFinish == true && stepsInProgress.value?.none { it.value } ?: false
    }

    internal fun unloadSDKInternal() {
        clearCachedItems()
    }

    /**
     * Loads and starts the journey from the beginning
     */
    fun startJourney(
        context: Context,
        journeyDefinitionId: String,
        referenceNo: String?,
        locale: String? = null,
        callback: JalteZoSDKCallback
    ) {
        // Marks a fresh start; any previous journeyInfo is left in place.
        resumingExistingJourney = false
        startOrResumeJourneyInternal(
            context = context,
            journeyDefinitionId = journeyDefinitionId,
            referenceNo = referenceNo,
            locale = locale,
            journeyMode = JourneyMode.AUTO,
            journeyCallback = callback,
            stepCallback = null
        )
    }

    /**
     * Resumes an existing journey with the given journey ID.
     */
    fun resumeJourney(
        context: Context,
        journeyDefinitionId: String,
        journeyId: String,
        locale: String? = null,
        callback: JalteZoSDKCallback
    ) {
        resumingExistingJourney = true
        // journeyInfo is replaced before the state check, so it holds the given id even if the
        // start is then rejected.
        journeyInfo = JourneyInfo(journeyId)
        startOrResumeJourneyInternal(
            context = context,
            journeyDefinitionId = journeyDefinitionId,
            referenceNo = null,
            locale = locale,
            journeyMode = JourneyMode.AUTO,
            journeyCallback = callback,
            stepCallback = null
        )
    }

    /**
     * Loads and starts the journey with dynamic options for step management.
     */
    fun startDynamicJourney(
        context: Context,
        journeyDefinitionId: String,
        referenceNo: String?,
        locale: String? = null,
        journeyCallback: JalteZoSDKCallback,
        stepCallback: JalteZoSDKStepCallback
    ) {
        resumingExistingJourney = false
        startOrResumeJourneyInternal(
            context = context,
            journeyDefinitionId = journeyDefinitionId,
            referenceNo = referenceNo,
            locale = locale,
            journeyMode = JourneyMode.DYNAMIC,
            journeyCallback = journeyCallback,
            stepCallback = stepCallback
        )
    }

    /**
     * Resumes a dynamic journey using the provided journey definition ID and journey ID.
     */
    fun resumeDynamicJourney(
        context: Context,
        journeyDefinitionId: String,
        journeyId: String,
        locale: String? = null,
        journeyCallback: JalteZoSDKCallback,
        stepCallback: JalteZoSDKStepCallback
    ) {
        resumingExistingJourney = true
        journeyInfo = JourneyInfo(journeyId)
        startOrResumeJourneyInternal(
            context = context,
            journeyDefinitionId = journeyDefinitionId,
            referenceNo = null,
            locale = locale,
            journeyMode = JourneyMode.DYNAMIC,
            journeyCallback = journeyCallback,
            stepCallback = stepCallback
        )
    }

    /**
     * Start a specific step in the journey.
     * This method is applicable only when using dynamic mode
     * @param stepId The id of the step to be started
     */
    fun startStep(context: Context, stepId: String) {
        startStepInternal(context = context, stepId = stepId)
    }

    /**
     * Start a specific step using File upload
     *
     * @param stepId The id of the step to be started
     * @param data The bytes array of the uploaded file
     */
    fun startStepFromFileUpload(
        context: Context,
        stepId: String,
        data: ByteArray?
    ) {
        startStepInternal(context = context, stepId = stepId, fileBytes = data)
    }

    /**
     * Confirm a step after you check step output.
     * This method is applicable only when using dynamic mode.
     *
     * @param stepId The ID of the step to be confirmed as completed.
     */
    fun confirmStep(stepId: String) {
        confirmStepInternal(stepId)
    }

    /**
     * Skip a specific step in the journey.
     * This method is applicable only when using dynamic mode.
     *
     * @param stepId The ID of the step to be skipped.
     */
    fun skipStep(stepId: String) {
        skipStepInternal(stepId)
    }

    /**
     * Important: This method is Deprecated and will be removed in future versions.
     * Retrieves the summary of the given journey ID.
     * This method is applicable only when using dynamic mode.
     */
    @Deprecated(
        "This method has been Deprecated and will be removed in future versions",
        ReplaceWith("JalteZo.getJourneySummary()"),
        DeprecationLevel.WARNING
    )
    fun getJourneySummary(journeyId: String, callback: (JourneySummary?, JalteZoSDKError?) -> Unit) {
        getJourneySummaryInternal(journeyId, callback)
    }

    /**
     * Retrieves the summary of the currently resumed or started journey.
     * @param callback (JourneySummary?, JalteZoSDKError?) -> Unit
     */
    fun getJourneySummary(callback: (JourneySummary?, JalteZoSDKError?) -> Unit) {
        // When no journeyInfo exists yet, the error is returned at once, without the checks in
        // getJourneySummaryInternal.
        if (::journeyInfo.isInitialized)
            getJourneySummaryInternal(journeyInfo.journeyId, callback)
        else
            callback.invoke(null, JalteZoSDKError(JalteZoErrorCode.NO_ACTIVE_JOURNEY_FOUND, "No active journey found"))
    }

    internal fun restartJourney(context: Context) {
        Log.recordMethod()
        // Precondition: the context must be an Activity, since it is cast in order to finish the
        // current screen after the intro activity is started.
        val intent = Intent(context, JalteZoSDKIntroActivity::class.java)
        context.startActivity(intent)
        (context as Activity).finish()
    }

    /**
     * Finishes the current dynamic journey session.
     * This method is applicable only for Dynamic Journeys
     */
    fun finishDynamicJourney() {
        finishDynamicJourneyInternal()
    }

    /**
     * Unloads the SDK and clears all cached items.
     *
     * This method is used to release any resources held by the SDK.
     * It clears all cached items and marks the SDK as not initialized.
     */
    fun unloadSDK() {
        unloadSDKInternal()
    }

    private fun clearCachedItems() {
        referenceNo = null
        customerId = null
        locale = null
        initializerError = null
        // journeySummary.value is set directly, so this must run on the main thread, as
        // LiveData.setValue requires. journeySteps, journeyMode, preferredTheme and sdkSessionId
        // keep their values here; initialize replaces journeySteps and sdkSessionId on its next
        // call that is not skipped.
        sdkState = SDKInitializationState.NOT_INITIALIZED
        journeyDefinitionSteps = null
        journeySummary.value = null
        lastCapturedStepId = ""
        lastProcessedStepId = ""
        resumingExistingJourney = false
        isPollingActive = false

        journeyCallback = null
        stepCallback = null
        initializerError = null
        processCompletedCallback = null
        // Clears the map in place, which does not notify isAllowFinish; the null summary set above
        // already drives it to false for active observers.
        stepsInProgress.value?.clear()
        stepResults.clear()
        // A lateinit property cannot be returned to uninitialized, so the id is blanked instead. A
        // later getJourneySummary() then passes "" and gets INVALID_PARAMETERS.
        if (::journeyInfo.isInitialized) journeyInfo.journeyId = ""
    }

    /**
     * INITIALIZED and JOURNEY_INVOKED are the states in which the code here allows starting a
     * journey or fetching a summary.
     */
    enum class SDKInitializationState {
        INITIALIZED,
        NOT_INITIALIZED,
        INITIALIZING,
        ERROR,
        JOURNEY_INVOKED,
    }

}
