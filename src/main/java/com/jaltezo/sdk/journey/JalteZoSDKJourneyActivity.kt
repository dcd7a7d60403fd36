/*
 * Hosts an identity journey's screens in one activity, turning navigation events from a shared
 * view model into fragment transactions on the single container R.id.journey_nav_host. onCreate
 * registers observers for retry, one-off system metrics, navigation and remote errors, starts an
 * accelerometer listener and, for dynamic journeys, starts the step named in the launching intent;
 * onDestroy removes that listener and those observers. Back presses, pauses and resumes write
 * cancellation flags and reason strings into the view model for other code to act on. A finished
 * journey goes through onJourneyLoaded, which clears polling state and unloads the SDK before the
 * activity closes.
 */
package com.jaltezo.sdk.journey

import android.graphics.Point
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.view.Display
import android.view.View
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.jaltezo.ui.JourneyActivity
import app.jaltezo.ui.PlayServicesChecker
import app.journey.api.JourneyRemoteRepository
import app.journey.JourneyViewModel
import app.journey.OrientationListener
import app.capture.quality.DocumentConfirmFragment as ConfirmFragment
import app.capture.quality.DocumentCaptureFragment
import app.capture.quality.FilePickerFragment
import app.ui.selfie.SelfieConfirmFragment
import app.ui.selfie.SelfieFragment
import app.internal.core.journey.common.DocumentCategoryFragment
import app.errorfeedback.ui.ErrorFeedbackFragment
import app.errorfeedback.ui.StepFragment
import app.ui.steps.StepsMenuFragment
import app.journey.nav.JourneyExitEvent
import app.journey.nav.StepNavigationEvent
import app.ui.FragmentNavigator
import com.jaltezo.common.JalteZoSDKUtils
import com.jaltezo.common.WhiteLabel
import com.jaltezo.common.events.PopUpEvent
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.setLocale
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.common.log.TraceLog
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.common.metrics.MetricLoggingRequest
import com.jaltezo.common.util.JalteZoSDKDeviceUtils
import com.jaltezo.common.util.NFC_STATUS
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JourneyInfo
import com.jaltezo.sdk.data.models.NextCorrectiveAction
import com.jaltezo.sdk.data.models.Step.StepState
import com.jaltezo.sdk.data.models.Step.StepType
import com.jaltezo.sdk.databinding.ActivityJourneyJaltezoSdkBinding
import com.jaltezo.sdk.journey.steps.document.nfc.JalteZoSDKScanDocumentFromNFCFragment
import com.jaltezo.sdk.R
import kotlin.UninitializedPropertyAccessException

/**
 * Reads the inherited `cancelled` flag in onPause and overrides onJourneyLoaded; every screen it
 * shows is committed into R.id.journey_nav_host.
 */
internal class JalteZoSDKJourneyActivity : JourneyActivity() {

    /**
     * Built on first use, so supportFragmentManager already exists; every transaction in this
     * class goes through its fragmentManager.
     */
    val navigator by lazy { FragmentNavigator(supportFragmentManager) }
    /**
     * Scoped to this activity and built by a factory given the application and a new
     * JourneyRemoteRepository, so the same instance outlives configuration changes.
     */
    val viewModel: JourneyViewModel by viewModels {
        JourneyViewModel.JourneyViewModelFactory(
            application,
            JourneyRemoteRepository()
        )
    }
    /**
     * Exposed as a plain field with no accessors; nothing in this class assigns it, so it stays
     * empty unless other code sets it.
     */
    @JvmField
    var deviceOrientation: String = ""
    /**
     * Assigned in onCreate before any observer is registered; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityJourneyJaltezoSdkBinding
    // Registered in onCreate and unregistered in onDestroy.
    private val orientationListener = OrientationListener(this)

    /**
     * The info argument is not read. The polling flag is cleared only when the view model holds a
     * summary poller, while unloadSDK runs in every case.
     */
    override fun onJourneyLoaded(info: JourneyInfo?) {
        if (viewModel.summaryPoller != null) {
            TraceLog("JalteZoSDKPoller", "Polling closed")
            JalteZo.isPollingActive = false
        }
        JalteZo.unloadSDK()
    }

    /**
     * Order matters here: locale and layout direction are applied before the layout is inflated,
     * so the inflated views pick them up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Compared with true, so a null setting counts as false and nothing is prefetched.
        if (WhiteLabel.skipIntroScreen == true) {
            prefetchResources()
        }

        // Read the layout direction from the white-label strings
        val direction = getWhiteLabelString(R.string.bidi_direction)

        // Apply the SDK locale
        setLocale(JalteZo.locale)

        // Support RTL interface
        if (direction == "rtl") {
            // Only the exact string "rtl" switches the direction; any other value keeps the
            // default layout direction.
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        // Inflate the main layout that hosts different navigation fragments
        binding = DataBindingUtil.setContentView(
            this, R.layout.activity_journey_jaltezo_sdk
        )

        // Bind view model to view
        binding.viewModel = viewModel
        // With a lifecycle owner set, LiveData expressions in the layout update only while this
        // activity is active.
        binding.lifecycleOwner = this
        setContentView(binding.root)

        // Apply the background color ensuring a consistent background.
        applyStatusBarColor(viewModel.superviewColor.value)

        // Handle retry request
        viewModel.stepEvents.loadingEvent.observe(this) { isTryAgain ->
            if (isTryAgain) {
                viewModel.stepEvents.let { dataSubmitter ->
                    try {
                        // Any exception from cancelling the active request or hiding the progress
                        // indicator is only printed, so a retry cannot crash the activity.
                        viewModel.repository.getActiveRequest()?.cancel()
                        viewModel.hideProgressIndicator()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // Track device motion with the accelerometer
        val sensorManager: SensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // The accelerometer feeds orientationListener at the normal sensor rate until onDestroy
        // unregisters it.
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensorManager.registerListener(
            orientationListener,
            sensor,
            SensorManager.SENSOR_DELAY_NORMAL
        )

        // Runs only on the first emission: the last step removes every observer this activity
        // holds on progressHidden, including this one.
        viewModel.progressHidden.observe(this) {
            val dimensions = mutableListOf<Dimension>()
            val size = Point()
            // API 30 and later use the activity's own display; older versions fall back to the
            // window manager's default display. If no display is found, size stays 0x0.
            val currentDisplay: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display
            } else {
                val wm = getSystemService(WINDOW_SERVICE) as WindowManager
                wm.defaultDisplay
            }
            currentDisplay?.getRealSize(size)
            // getRealSize includes system bars, so a 1080 by 2400 panel gives "1080x2400" even
            // with a navigation bar showing.
            val resolution = "${size.x}x${size.y}"
            dimensions.add(
                Dimension(
                    "screen_resolution",
                    resolution
                )
            )

            // Boolean device checks are sent as "1" or "0" strings, matching the string-valued
            // Dimension.
            dimensions.add(
                Dimension(
                    "is_device_rooted",
                    if (JalteZoSDKDeviceUtils.isDeviceRooted(this@JalteZoSDKJourneyActivity)) "1" else "0"
                )
            )

            dimensions.add(
                Dimension(
                    "is_emulator",
                    if (JalteZoSDKDeviceUtils.isEmulator()) "1" else "0"
                )
            )

            // If JalteZo.journeyInfo was never set, reading it throws, the journey_id dimension is
            // left out, and the metric is still logged.
            try {
                dimensions.add(
                    Dimension(
                        "journey_id",
                        JalteZo.journeyInfo.journeyId
                    )
                )
            } catch (e: UninitializedPropertyAccessException) {
                e.printStackTrace()
            }
            // Sends one system_information metric with value "1"; all detail is carried in the
            // dimensions list.
            JalteZoSDKMetricLogger.logMetric(
                MetricLoggingRequest(
                    name = "system_information",
                    value = "1",
                    utc_timestamp = JalteZoSDKUtils.getUTCTimestamp(),
                    dimensions = dimensions
                )
            )
            // removeObservers(this) drops every observer owned by this activity on progressHidden,
            // which is what keeps this block to one run.
            viewModel.progressHidden.removeObservers(this)
        }

        // Subscribe to navigation event from view model
        viewModel.navigationEvents.observe(this) { event ->
            if (event is StepNavigationEvent) {
                // Reset step data
                viewModel.stepEvents.apply {
                    // Step flags are cleared before choosing the next screen, so the new fragment
                    // never starts with the previous step's loading or processing state.
                    processingStep = null
                    loadingEvent.value = false
                    processingEvent.value = false
                }
                viewModel.pendingAction.value = false

                // Initialize Navigation Request
                val stepType = event.stepType
                val args = event.args

                // pushNewFragment adds the screen on top of the current one instead of replacing
                // it; optimizePotentialShift adds a fade to the replace transaction.
                var pushNewFragment = false
                var optimizePotentialShift = false

                // Determine destination fragment based on the event data
                val fragment = when (stepType) {
                    // For documents, the first argument picks the screen. Empty arguments or
                    // Camera go to capture, or to NFC scanning when the current step requires NFC;
                    // any other unlisted state falls back to plain capture.
                    StepType.Document -> {
                        if (args.isNotEmpty()) {
                            when (args.first()) {
                                StepState.Camera -> {
                                    if (!viewModel.isNfcRequired(viewModel.currentStep)) {
                                        DocumentCaptureFragment()
                                    } else {
                                        createNfcFragment()
                                    }
                                }

                                StepState.Gallery -> {
                                    // The gallery picker is added on top, so the screen below
                                    // stays in place. isMediaFragmentShown relies on this picker
                                    // class.
                                    pushNewFragment = true
                                    FilePickerFragment()
                                }

                                StepState.Prompt -> {
                                    StepFragment()
                                }

                                StepState.ErrorFeedback -> {
                                    ErrorFeedbackFragment()
                                }

                                StepState.DocumentCategory -> {
                                    DocumentCategoryFragment()
                                }

                                StepState.Confirm -> {
                                    // Confirmation screens fade in through the last replace branch
                                    // below.
                                    optimizePotentialShift = true
                                    ConfirmFragment()
                                }

                                else -> {
                                    DocumentCaptureFragment()
                                }
                            }
                        } else {
                            if (!viewModel.isNfcRequired(viewModel.currentStep)) {
                                DocumentCaptureFragment()
                            } else {
                                createNfcFragment()
                            }
                        }
                    }

                    // Selfie steps follow the same argument rules as documents, but with no NFC
                    // check and with the selfie-specific picker and confirm screens.
                    StepType.Selfie -> {
                        if (args.isEmpty()) {
                            SelfieFragment()
                        } else {
                            when (args.first()) {
                                StepState.Camera -> {
                                    SelfieFragment()
                                }

                                StepState.Gallery -> {
                                    pushNewFragment = true
                                    // Fully qualified because the document picker already uses the
                                    // simple name FilePickerFragment.
                                    app.ui.selfie.FilePickerFragment()
                                }

                                StepState.Prompt -> {
                                    StepFragment()
                                }

                                StepState.ErrorFeedback -> {
                                    ErrorFeedbackFragment()
                                }

                                StepState.Confirm -> {
                                    optimizePotentialShift = true
                                    SelfieConfirmFragment()
                                }

                                else -> {
                                    SelfieFragment()
                                }
                            }
                        }
                    }

                    StepType.Finish -> {
                        // Only a Finish step whose first argument is also Finish ends the journey.
                        // A blank Fragment is still returned because the when must yield a
                        // fragment, and it is committed below as usual.
                        if (args.isNotEmpty() && args.first() == StepState.Finish) {
                            try {
                                // If journeyInfo was never set, the read throws before
                                // onJourneyLoaded runs, so the polling and unload steps are
                                // skipped while finish() still runs.
                                onJourneyLoaded(JalteZo.journeyInfo)
                            } catch (e: UninitializedPropertyAccessException) {
                            }
                            finish()
                            Fragment()
                        } else {
                            // Marking the event makes the steps menu the only back stack entry,
                            // which onBackPressed treats as the root.
                            event.clearBackstack = true
                            StepsMenuFragment()
                        }
                    }

                    else -> {
                        // Any other step type also lands on the steps menu as a fresh root.
                        event.clearBackstack = true
                        StepsMenuFragment()
                    }
                }

                // This operation should add the fragment to the back stack
                if (pushNewFragment) {
                    // Apply back stack and commit the transaction
                    if (!navigator.fragmentManager.isStateSaved) {
                        // Each commit is skipped once the state is saved, because committing after
                        // onSaveInstanceState throws IllegalStateException; in that case this
                        // navigation is dropped.
                        navigator.fragmentManager.beginTransaction()
                            .addToBackStack(null)
                            .add(R.id.journey_nav_host, fragment, null)
                            .commit()
                    }
                } else {
                    // This operation should clear backstack and add the fragment to the back stack
                    if (event.clearBackstack) {
                        // popBackStack with POP_BACK_STACK_INCLUSIVE and a null name removes every
                        // entry. It is queued ahead of the replace below, so afterwards
                        // backStackEntryCount is 1.
                        navigator.apply {
                            if (!fragmentManager.isStateSaved) {
                                // Clear backstack
                                fragmentManager.popBackStack(
                                    null, FragmentManager.POP_BACK_STACK_INCLUSIVE
                                )

                                // Replace fragment and add it to the back stack
                                fragmentManager.beginTransaction()
                                    .replace(R.id.journey_nav_host, fragment, null)
                                    .addToBackStack(null)
                                    .commit()
                            }
                        }
                    } else {
                        // Replace fragment and add it to the back stack
                        if (!navigator.fragmentManager.isStateSaved) {
                            // Any other screen replaces the current one and is kept on the back
                            // stack, so back returns to the previous screen.
                            navigator.fragmentManager.beginTransaction()
                                .apply {
                                    // Fade in confirmation screens
                                    if (optimizePotentialShift)
                                        setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                                }
                                .replace(R.id.journey_nav_host, fragment, null)
                                .addToBackStack(null)
                                .commit()
                        }
                    }
                }

            } else if (event is PopUpEvent) {
                navigator.findFragment()
                // Pop fragment from the stack
                navigator.apply {
                    fragmentManager.apply {
                        val bottomFragment =
                            findFragmentById(R.id.journey_nav_host)
                        // Pops one entry, and only while the container holds a fragment and the
                        // state is not yet saved.
                        if (!isStateSaved) {
                            if (bottomFragment != null) {
                                popBackStack()
                            }
                        }
                    }
                }

            } else if (event is JourneyExitEvent) {
                // Close the journey
                finish()
            }
        }

        // Display error
        viewModel.remoteError.observe(this) { error ->
            if (viewModel.remoteError.value != null) {
                // Falls back to the white-label backend error text when the exception or its
                // message is null or empty.
                val errorMessage = viewModel.remoteError.value?.exception?.message
                val message = if (errorMessage.isNullOrEmpty()) getWhiteLabelString(
                    R.string.backend_error_submitting_step_msg
                ) else errorMessage
                // After the dialog is dismissed, a RESTART_JOURNEY action restarts the journey,
                // and the error is reset to null either way. That null emission re-enters this
                // observer and is ignored by the null check above.
                showInfoDialog(title = getWhiteLabelString(
                    R.string.error
                ), message = message, callback = {
                    if (viewModel.remoteError.value?.nextAction == NextCorrectiveAction.RESTART_JOURNEY) {
                        JalteZo.restartJourney(this@JalteZoSDKJourneyActivity)
                    }
                    viewModel.remoteError.value = null
                })
            }
        }

        // A dynamic journey runs a single step chosen by the host. The "stepId" extra is a string
        // parsed to an int: "7" matches the step with id 7, while "abc" or a missing extra gives
        // null and is reported as invalid.
        if (viewModel.isDynamicJourney()) {
            // Find the step information requested by the user when the instance was created
            val stepId = intent.getStringExtra("stepId")?.toIntOrNull()
            // When journeySteps is null, no step is found either, and the error path runs.
            val step =
                JalteZo.journeySteps?.firstOrNull { journeyStep -> stepId != null && journeyStep.stepId == stepId }
            if (step != null) {
                viewModel.processStep(step)
            } else {
                // Report the invalid step and close the journey
                val dynamicException = JalteZoSDKError(
                    errorCode = JalteZoErrorCode.INVALID_PARAMETERS, message = "Step id is invalid"
                )
                // The host is told about the error first; then the exit event reaches the
                // navigation observer, which calls finish().
                JalteZo.journeyCallback?.onError(dynamicException)
                viewModel.navigationEvents.value = JourneyExitEvent()
            }
        }

        // Request closing the activity when memory is low or play services are unavailable
        if (JalteZoSDKDeviceUtils.isLowOnMemory() || !PlayServicesChecker.isPlayServicesAvailable(this)) {
            // This only sets the flag; closing is left to whatever observes finishRequested.
            viewModel.finishRequested.value = true
        }
    }

    /**
     * Returns the NFC scan screen only when NFC is available. In every other case it returns a
     * blank Fragment so the caller still has something to commit; a missing or disabled NFC reader
     * also shows a dialog whose dismissal exits the journey.
     */
    fun createNfcFragment(): Fragment {
        return when (JalteZoSDKDeviceUtils.checkNFCStatus(this)) {
            NFC_STATUS.AVAILABLE -> {
                JalteZoSDKScanDocumentFromNFCFragment()
            }

            NFC_STATUS.NOT_AVAILABLE -> {
                showInfoDialog(
                    getWhiteLabelString(R.string.error),
                    getWhiteLabelString(R.string.nfc_document_error_no_nfc_available),
                    callback = {
                        viewModel.navigationEvents.value = JourneyExitEvent()
                    },
                )
                Fragment()
            }

            NFC_STATUS.DISABLED -> {
                showInfoDialog(
                    getWhiteLabelString(R.string.error),
                    getWhiteLabelString(R.string.nfc_document_error_nfc_turned_off),
                    callback = {
                        viewModel.navigationEvents.value = JourneyExitEvent()
                    },
                )
                Fragment()
            }

            else -> {
                Fragment()
            }
        }
    }

    /**
     * Chooses among three cases: pop a screen when more than one entry exists, exit a dynamic
     * journey, or, at the root of a normal journey, close from the steps menu or cancel the
     * current step.
     */
    override fun onBackPressed() {
        val currentFragment = navigator.findFragment()

        // With the steps menu as root, a count of 2 means one screen sits above it, so back pops
        // it and logs the reason.
        if (navigator.fragmentManager.backStackEntryCount > 1) {
            viewModel.cancelRequested.value = true
            // Record the cancellation reason
            viewModel.cancelType.value = when {
                // A pending restart request is consumed here, so only this back press is recorded
                // as "user_retry" and later ones as "user_go_back".
                viewModel.restartRequested.value == true -> {
                    viewModel.restartRequested.value = false
                    "user_retry"
                }

                else -> "user_go_back"
            }
            // Pop fragment from backstack
            viewModel.navigationEvents.value = PopUpEvent()

            // This uses the fragment found before the pop was requested. Leaving either
            // confirmation screen also flags a pending navigation and a retry.
            if (currentFragment is ConfirmFragment || currentFragment is SelfieConfirmFragment) {
                viewModel.pendingNavigation.value = true
                viewModel.retryEvent.value = true
            }
        } else if (viewModel.isDynamicJourney()) {
            // Notify the host app that the dynamic step was cancelled
            viewModel.currentStep?.let { step ->
                JalteZo.stepCallback?.onStepCancelled(step.stepId.toString())
            }
            // close activity
            viewModel.navigationEvents.value = JourneyExitEvent()
        } else {
            // At the root of a normal journey, back on the steps menu closes the activity. On any
            // other root screen it records "user_step_cancel" and runs the summary's finish step,
            // or does nothing more if the summary has no finish step.
            if (navigator.findFragment() is StepsMenuFragment) {
                // close activity
                super.onBackPressed()
            } else {
                viewModel.cancelRequested.value = true
                viewModel.cancelType.value = "user_step_cancel"

                val step = JalteZo.journeySummary.value?.finishStep
                if (step != null) {
                    viewModel.processStep(step)
                }
            }
        }
    }

    /**
     * Undoes what onCreate set up: the binding drops its view model, the accelerometer listener is
     * unregistered, and every observer this activity holds on the four observed LiveData is
     * removed.
     */
    override fun onDestroy() {
        super.onDestroy()
        binding.viewModel = null
        TraceLog("Memory", "Journey Activity onDestroy()")
        (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(orientationListener)
        viewModel.stepEvents.loadingEvent.removeObservers(this)
        viewModel.progressHidden.removeObservers(this)
        viewModel.navigationEvents.removeObservers(this)
        viewModel.remoteError.removeObservers(this)
    }

    /**
     * Goes through the same finishRequested flag that onCreate sets when memory is low at launch.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        // close activity
        viewModel.finishRequested.value = true
    }

    /**
     * A pause counts as "app_minimization" only when the base class has not marked the journey
     * cancelled, no cancellation is already pending, and no file picker is showing, so opening a
     * picker does not count as minimizing.
     */
    override fun onPause() {
        super.onPause()
        if (!cancelled) {
            if (viewModel.cancelRequested.value != true) {
                if (!isMediaFragmentShown()) {
                    viewModel.cancelRequested.value = true
                    viewModel.cancelType.value = "app_minimization"
                }
            }
        }
    }

    /**
     * A pending cancellation restarts the screen timer. The flag is cleared on return except while
     * a file picker is showing, where it stays set.
     */
    override fun onResume() {
        super.onResume()

        if (viewModel.cancelRequested.value == true) {
            viewModel.markScreenStart()

            // Keep the cancellation while a file picker is shown
            if (!isMediaFragmentShown()) {
                viewModel.cancelRequested.value = false
            }
        }
    }

    /**
     * Checks both picker classes, the document one and the selfie one, since either can be the
     * fragment found at the top.
     */
    fun isMediaFragmentShown(): Boolean {
        val fragment = navigator.findFragment()
        return fragment is FilePickerFragment || fragment is app.ui.selfie.FilePickerFragment
    }
}
