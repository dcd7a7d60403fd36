/*
 * Runs the selfie capture screen: it shows the front camera, feeds its frames to an optional face
 * processor and turns each processor verdict into status text, an oval colour and, on auto
 * capture, a captured photo. Frames arrive through onFrameReceived, go to the processor through
 * its pendingFrame slot, and come back through the SelfieProcessorListener callbacks onResponse,
 * onFaceFound, onFaceLost and onError. Capture, whether automatic or from the button, ends in
 * showCapturedFrame, which stops the camera and processor, previews the picture and hands the
 * bitmap to the view model. The fragment shares state with SelfieCaptureViewModel, scoped to this
 * fragment, and with JourneyViewModel, scoped to the activity: the oval overlay, the processor,
 * the session recorder and the step metadata. onDestroyView clears the fragment's references from
 * the view model.
 */
package app.ui.selfie

import android.app.Application
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.jaltezo.common.data.models.JalteZoSDKPreferredImageResolution
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.showConfirmationDialog
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.common.log.TraceLog
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.common.transcoder.SessionRecorder
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.data.models.MetaData
import com.jaltezo.sdk.data.models.SmartProcessorLatency
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepRetry
import com.jaltezo.sdk.databinding.FragmentSelfieJaltezoSdkBinding
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKCameraView
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKGraphicOverlay
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKTransformToScreen
import com.jaltezo.sdk.journey.steps.selfie.SelfieProcessorResponse
import com.jaltezo.sdk.journey.steps.selfie.SelfieSmartProcessor
import app.adapter.listener.rotateBitmap
import app.jaltezo.ui.BindingFragment
import app.jaltezo.ui.OvalTransform
import app.jaltezo.ui.PlayServicesChecker
import app.journey.JourneyViewModel

/**
 * Also acts as the processor's listener, so the processor calls back into this fragment.
 */
internal class SelfieFragment : BindingFragment<FragmentSelfieJaltezoSdkBinding>(FragmentSelfieJaltezoSdkBinding::inflate),
    SelfieSmartProcessor.SelfieProcessorListener {

    val journeyViewModel by activityViewModels<JourneyViewModel>()
    /**
     * The factory passes the activity-scoped journey view model in, so the selfie view model can
     * read and change journey state.
     */
    private val selfieViewModel by viewModels<SelfieCaptureViewModel> {
        SelfieCaptureViewModel.Factory(
            requireActivity().application, journeyViewModel
        )
    }

    private var cameraView: JalteZoSDKCameraView? = null
    /**
     * Newest camera frame; manual capture and creating the session recorder both read it, and both
     * do nothing while it is null.
     */
    private var lastFrame: CameraFrame? = null
    private lateinit var graphicOverlay: JalteZoSDKGraphicOverlay
    private var overlayDrawer: OvalOverlayGraphic? = null
    private var processor: SelfieSmartProcessor? = null
    /**
     * Set to false whenever the processor must rebuild its screen transform from the current
     * overlay size, on the next frame.
     */
    private var transformReady = false
    /**
     * Start time for the camera-permission metric, reset in each onStart.
     */
    private var startTimeMillis: Long = 0L
    /**
     * Step id taken in onViewCreated for permission metrics; -1 when the journey has no step id.
     */
    private var currentStepId = -1
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override fun FragmentSelfieJaltezoSdkBinding.initialize() {
        binding.selfieViewModel = this@SelfieFragment.selfieViewModel
        // The stroke colour here is the same value onResponse uses for any verdict other than an
        // action or a completion.
        val oval = OvalOverlayGraphic(binding.selfieOverlay, 0.77f, Color.parseColor("#FF4206")).also {
            overlayDrawer = it
        }
        graphicOverlay = binding.selfieOverlay
        graphicOverlay.add(oval)

        // The view model keeps the oval so onResponse can recolour it; onDestroyView clears this
        // reference.
        this@SelfieFragment.selfieViewModel.ovalOverlay = oval

        // Only attach the live face processor when Play Services is available;
        // otherwise the user captures manually.
        if (PlayServicesChecker.isPlayServicesAvailable(requireContext())) {
            processor = SelfieSmartProcessor(processorCallback)
            transformReady = false
            this@SelfieFragment.selfieViewModel.smartProcessor = processor
            // The action list is read once, from the current value, when the processor is built.
            processor?.actionsDefinition = journeyViewModel.selfieActions.value

            // Hand the oval rect to the processor once the overlay is laid out.
            layoutListener = ViewTreeObserver.OnGlobalLayoutListener { syncOverlayRect() }
            // Each layout pass calls syncOverlayRect, which passes the oval rect on only once, as
            // soon as it is known.
            binding.selfieOverlay.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        } else {
            // Play Services unavailable: show the manual-capture button immediately
            this@SelfieFragment.selfieViewModel.captureEnabled.value = true
            this@SelfieFragment.selfieViewModel.statusText.value =
                requireContext().getWhiteLabelString(R.string.selfie_manual_capture)
            // Without a processor, onResponse is never called, so the oval keeps this colour.
            overlayDrawer?.strokeColor = Color.WHITE
        }

        // onStop logs time spent on screen only while this flag is not true, so starting from
        // false turns that metric on.
        journeyViewModel.captureEnabled.value = false
        journeyViewModel.latency = null
    }

    override fun onFaceFound() {
        // Recording is opt-in per step; a null step counts as off.
        if (journeyViewModel.currentStep?.recordCaptureSession != true) return

        selfieViewModel.sessionRecorder?.resetSubjectLostTime()

        val frame = lastFrame
        // The recorder is created lazily, on the first face found once a frame exists, using that
        // frame's size. After onFaceLost drops it, the next face found creates a new one.
        if (selfieViewModel.sessionRecorder == null && frame != null && activity != null) {
            tryInitializingSessionRecorder(frame)
        }
    }

    private fun tryInitializingSessionRecorder(frame: CameraFrame) {
        try {
            // The output is named from the journey id and step id joined by an underscore, for
            // example "abc_3" for journey "abc" and step 3.
            selfieViewModel.sessionRecorder = SessionRecorder(
                requireActivity(),
                frame.width,
                frame.height,
                "${JalteZo.journeyInfo.journeyId}_${journeyViewModel.currentStep?.stepId}"
            ).create().start()
        } catch (exception: Exception) {
            // On failure the recorder stays null, so the next onFaceFound tries again.
            JalteZoSDKMetricLogger.logExceptionEvent("general_exception", exception, errorCode = "AE_AAA_01")
        }
    }

    /**
     * Observes LiveDatas
     */
    fun observeEvents() {
        // Observe nav events: Retry Event & error message
        selfieViewModel.retryEvents.observe(viewLifecycleOwner, ::showRetryDialog)
        // Both observers are tied to the view lifecycle, and onDestroyView removes them as well.
        selfieViewModel.errorMessage.observe(viewLifecycleOwner, ::showErrorMessage)

        // cameraView must be set before this runs, which onViewCreated does, or none of the camera
        // events are observed.
        cameraView?.run {
            captureEvent?.observe(
                this@SelfieFragment.viewLifecycleOwner,
                ::onCaptureBitmap
            )
            frameEvent?.observe(this@SelfieFragment.viewLifecycleOwner, ::onFrameReceived)
            alreadyHasCameraPermission?.observe(
                this@SelfieFragment.viewLifecycleOwner,
                ::onFrontCameraRequested
            )
            isCameraPermissionGranted?.observe(this@SelfieFragment.viewLifecycleOwner, ::onCameraPermissionGranted)
            isCameraPermissionDenied?.observe(this@SelfieFragment.viewLifecycleOwner, ::onCameraPermissionDenied)
        }

        binding.capture.setOnClickListener(::onCaptureClicked)
        binding.back.setOnClickListener(::onBackClicked)
    }

    override fun onDestroyView() {
        // The processor and the frame source stop before any reference is cleared, so no frame or
        // verdict arrives for a view that is going away.
        processor?.stop()
        cameraView?.stopFrameProcessor()
        processor = null
        binding.selfieOverlay.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        layoutListener = null
        selfieViewModel.navEvents.removeObservers(viewLifecycleOwner)
        selfieViewModel.retryEvents.removeObservers(viewLifecycleOwner)
        selfieViewModel.errorMessage.removeObservers(viewLifecycleOwner)
        // The status text lives in the view model, so it is cleared here; otherwise the next view
        // would show the old message.
        selfieViewModel.statusText.value = null
        cameraView?.run {
            isCameraPermissionGranted?.removeObservers(this@SelfieFragment.viewLifecycleOwner)
            isCameraPermissionDenied?.removeObservers(this@SelfieFragment.viewLifecycleOwner)
            captureEvent?.removeObservers(this@SelfieFragment.viewLifecycleOwner)
            frameEvent?.removeObservers(this@SelfieFragment.viewLifecycleOwner)
        }
        binding.selfieOverlay.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        layoutListener = null
        binding.selfieViewModel = null
        // The view model outlives the view, so it must drop the overlay that belongs to the
        // destroyed view.
        selfieViewModel.ovalOverlay = null
        overlayDrawer = null
        super.onDestroyView()
    }

    /**
     * Each start resets the detector and clears processor.lastFrame, so the next frame is treated
     * as the processor being idle and processing starts again. inactive is cleared as well, and
     * transformReady is reset so the transform is rebuilt for the current layout.
     */
    override fun onStart() {
        transformReady = false
        processor?.let {
            it.detector.reset()
            it.lastFrame = null
            it.inactive = false
        }
        cameraView?.startFrameProcessor()
        // A bitmap and preview from an earlier capture are cleared, so returning to the screen
        // shows the live camera again.
        journeyViewModel.bitmap.value = null
        binding.capturedImagePreview.setImageDrawable(null)
        startTimeMillis = System.currentTimeMillis()
        super.onStart()
        journeyViewModel.stepMetadata.run {
            // Capture type starts out as automatic; onCaptureClicked switches it to manual when
            // the button is used.
            captureType = MetaData.CAPTURE_TYPE_AUTO.meta
            mediaSource = MetaData.MEDIA_SOURCE_CAMERA.meta
        }
    }

    override fun onStop() {
        // Stopping the recorder and setting it to null means onFaceFound creates a new one after
        // the next start.
        processor?.stop()
        cameraView?.stopFrameProcessor()
        selfieViewModel.sessionRecorder?.stop()
        selfieViewModel.sessionRecorder = null
        // Time spent is logged only while journeyViewModel.captureEnabled is not true.
        if (journeyViewModel.captureEnabled.value != true) {
            val dimensions = journeyViewModel.buildMetricDimensions(includeCapture = true, includeOverlay = true)
            dimensions.add(Dimension("touches_count", touchCount.toString()))
            JalteZoSDKMetricLogger.logTimeElapsedMetricEvent("capture_screen_spent_time", dimensions)
        }
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast is not nullable, so this throws if no fragment with R.id.camera exists in the
        // child fragment manager.
        cameraView =
            childFragmentManager.findFragmentById(R.id.camera) as JalteZoSDKCameraView
        cameraView?.run {
            setPreferredImageResolution(JalteZoSDKPreferredImageResolution.FULL_HD)
            switchCamera(JalteZoSDKCameraView.CameraSide.FRONT)
            startFrameProcessor()
        }

        // Start to observe touch events
        initTouchCounter(view)
        observeEvents()
        // Kept so permission metrics use the step that was current when the screen opened.
        currentStepId = journeyViewModel.stepId.value ?: -1

        journeyViewModel.stepMetadata.run {
            startTime = System.currentTimeMillis()
            mediaSource = MetaData.MEDIA_SOURCE_CAMERA.meta
        }

        val step = journeyViewModel.currentStep
        binding.stepTitle.text = step?.clientStepTitle ?: ""

        // This step setting shows the manual capture button even while live detection is running.
        if (step?.alwaysDisplayCaptureButton == true) {
            selfieViewModel.captureEnabled.value = true
        }

        journeyViewModel.markScreenStart()
    }

    // ── SelfieProcessorListener ───────────────────────────────────────────────

    override fun onFaceLost() {
        if (journeyViewModel.currentStep?.recordCaptureSession != true) return
        val recorder = selfieViewModel.sessionRecorder
        // The recorder is only dropped here, not stopped, and only once it reports that the
        // subject is lost.
        if (recorder != null && recorder.checkSubjectLost()) {
            selfieViewModel.sessionRecorder = null
        }
    }

    override fun onError(exception: Exception, showDownloading: Boolean) {
        // While the model is downloading, the user sees a status message and the exception is not
        // logged.
        if (showDownloading) {
            selfieViewModel.statusText.value = selfieViewModel.getApplication<Application>().getWhiteLabelString(R.string.ml_model_downloading)
        } else {
            JalteZoSDKMetricLogger.logExceptionEvent(
                "process_selfie_frame_exception",
                exception,
                selfieViewModel.journeyViewModel.buildMetricDimensions(),
                "AF_AAA_01"
            )
        }
    }


    override fun onResponse(
        response: SelfieProcessorResponse,
        selfieActionType: Step.SelfieActionType?,
        frame: CameraFrame,
        face: Rect?,
        showDownloading: Boolean,
        latency: SmartProcessorLatency
    ) {
        // Ignore processor results while an action is pending
        if (journeyViewModel.pendingAction.value == false) {
            journeyViewModel.latency = latency

            selfieViewModel.run {
                // Set status text and update overlay color
                statusText.value = getApplication<Application>().getWhiteLabelString(
                    when (response) {
                        SelfieProcessorResponse.OBJECT_NOT_FOUND -> R.string.selfie_no_face_detected
                        SelfieProcessorResponse.TOO_FAR -> R.string.selfie_face_too_far
                        SelfieProcessorResponse.TOO_CLOSE -> R.string.selfie_face_too_close
                        SelfieProcessorResponse.NOT_ALIGNED -> R.string.selfie_face_not_aligned

                        // An action prompt names the action, such as blink or smile; any other or
                        // null action type falls back to the failure text.
                        SelfieProcessorResponse.PERFORM_ACTION -> when (selfieActionType) {
                            Step.SelfieActionType.Blink -> R.string.selfie_blink
                            Step.SelfieActionType.Smile -> R.string.selfie_smile
                            else -> R.string.selfie_failed
                        }

                        SelfieProcessorResponse.COMPLETED,
                        SelfieProcessorResponse.AUTO_CAPTURE -> R.string.selfie_completed

                        else -> R.string.selfie_failed
                    }
                )

                // Only update the color if there was a change from the last response
                if (response != lastResponse || selfieActionType != actionType) {
                    lastResponse = response
                    actionType = selfieActionType
                    when (response) {
                        SelfieProcessorResponse.PERFORM_ACTION -> ovalOverlay?.strokeColor =
                            Color.parseColor("#2F55D4") // blue

                        SelfieProcessorResponse.COMPLETED,
                        SelfieProcessorResponse.AUTO_CAPTURE -> {
                            ovalOverlay?.strokeColor = Color.parseColor("#4DFA73") // green
                        }

                        else -> ovalOverlay?.strokeColor = Color.parseColor("#FF4206") // red
                    }
                }
            }

            // Auto capture goes through the same showCapturedFrame as the button but marks the
            // capture as automatic.
            if (response == SelfieProcessorResponse.AUTO_CAPTURE) {
                journeyViewModel.stepMetadata.captureType = MetaData.CAPTURE_TYPE_AUTO.meta
                showCapturedFrame(frame)
            }
            lastFrame = frame.deepCopy()
        }
    }

    // ─────────────────────────────────────────────────────────────────────────

    private fun onFrameReceived(frame: CameraFrame) {
        // The transform is built from the first frame after a reset. Image width and height are
        // swapped, so a 1920 by 1080 frame maps as 1080 wide and 1920 high, matching the quarter
        // turn showCapturedFrame applies.
        if (!transformReady) {
            processor?.transform = JalteZoSDKTransformToScreen(
                displayWidth = graphicOverlay.parentWidth,
                displayHeight = graphicOverlay.parentHeight,
                imageWidth = frame.height,
                imageHeight = frame.width,
                isFrontCamera = true,
            )
            transformReady = true
        }
        // The oval is known only from its first draw, which can come after the last layout pass
        syncOverlayRect()
        // Queue the frame; start processing right away if the processor is idle
        selfieViewModel.smartProcessor?.let { smartProcessor ->
            synchronized(smartProcessor) {
                smartProcessor.pendingFrame = frame
                if (smartProcessor.lastFrame == null) {
                    smartProcessor.processPendingFrame()
                }
            }
        }
        // The stored frame is the latest one from the camera. The session recorder is fed a bitmap
        // from every frame while it exists.
        lastFrame = frame
        val rec = selfieViewModel.sessionRecorder
        val bmp = lastFrame?.bitmap
        if (rec != null && bmp != null) {
            rec.addFrame(bmp)
        }
    }

    private fun onCaptureClicked(v: View) {
        // Does nothing until at least one frame has arrived.
        lastFrame?.let {
            journeyViewModel.stepMetadata.captureType = MetaData.CAPTURE_TYPE_MANUAL.meta
            showCapturedFrame(it)
        }
    }

    private fun onCaptureBitmap(capturedBitmap: Bitmap) {
        selfieViewModel.onPhotoCaptured(capturedBitmap)
        selfieViewModel.isProcessing.value = false
    }

    private fun showCapturedFrame(frame: CameraFrame) {
        // Frames and verdicts stop first, so no later frame or response can replace the shown
        // capture. The encode-finish listener is set before stop, so it is in place when encoding
        // finishes.
        cameraView?.stopFrameProcessor()
        processor?.stop()
        if (journeyViewModel.currentStep?.recordCaptureSession == true) {
            selfieViewModel.sessionRecorder?.setEncodeFinishListener(EncodingCallback(selfieViewModel))
            selfieViewModel.sessionRecorder?.stop()
        }
        frame.bitmap?.let { bitmap ->
            val rotatedBitmap = bitmap.rotateBitmap(-90f)
            val transform = JalteZoSDKTransformToScreen(
                displayWidth = Resources.getSystem().displayMetrics.widthPixels,
                displayHeight = Resources.getSystem().displayMetrics.heightPixels,
                imageWidth = rotatedBitmap.width, imageHeight = rotatedBitmap.height,
                isFrontCamera = false
            )
            val listener = BitmapLoadListener(this, rotatedBitmap, null)
            Glide.with(requireActivity())
                .load(transform.projectBitmapOnParentView(rotatedBitmap))
                .apply(RequestOptions().transform(OvalTransform()))
                .listener(listener)
                .disallowHardwareConfig()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(binding.capturedImagePreview)
            // The view model receives the bitmap without the rotation; only the preview shows the
            // turned copy. If the frame has no bitmap, nothing is previewed or captured, but the
            // camera and processor stay stopped.
            selfieViewModel.onPhotoCaptured(bitmap)
        }
    }

    private fun showRetryDialog(retry: StepRetry) {
        // Message precedence: a localized resource id first, then any non-blank raw message, then
        // an empty string.
        val message = when {
            retry.localizedMessage != null -> requireContext().getWhiteLabelString(
                retry.localizedMessage
            )

            retry.message.isNullOrBlank().not() -> retry.message
            else -> ""
        }
        // A forced retry shows only an info dialog with a retry label. Otherwise the user can
        // retry, which has no callback, or submit the already captured bitmap again.
        if (retry.isForced) {
            requireContext().showInfoDialog(
                title = requireContext().getWhiteLabelString(R.string.error),
                message = message,
                actionLabel = requireContext().getWhiteLabelString(
                    R.string.retry
                )
            )
        } else {
            requireContext().showConfirmationDialog(
                title = requireContext().getWhiteLabelString(R.string.confirmation),
                message = message,
                confirmLabel = requireContext().getWhiteLabelString(
                    R.string.retry
                ),
                cancelLabel = requireContext().getWhiteLabelString(R.string.submit),
                confirmCallback = null,
                cancelCallback = {
                    selfieViewModel.capturedBitmap?.let { capturedBitmap ->
                        selfieViewModel.journeyViewModel.stepState.value =
                            Step.StepState.Camera
                        // Submitting returns the step state to Camera and reprocesses the stored
                        // bitmap; if no bitmap was captured, the cancel button does nothing.
                        selfieViewModel.processSelfieBitmap(capturedBitmap)
                    }
                },
            )
        }
    }

    private fun onFrontCameraRequested(requested: Boolean) {
        // Called for every emission, whatever the boolean value.
        cameraView?.switchCamera(JalteZoSDKCameraView.CameraSide.FRONT)
    }

    private fun showErrorMessage(message: String) {
        requireContext().showInfoDialog(
            title = requireContext().getWhiteLabelString(R.string.error),
            message = message
        )
    }

    private fun onBackClicked(v: View) {
        if (requireActivity() is JalteZoSDKJourneyActivity) {
            requireActivity().onBackPressed()
        }
    }

    private fun onCameraPermissionGranted(granted: Boolean) {
        cameraView?.switchCamera(JalteZoSDKCameraView.CameraSide.FRONT)
        logPermissionResponse(isGranted = true)
    }

    private fun onCameraPermissionDenied(denied: Boolean) {
        TraceLog("navEvent.stepType", "Camera isCameraPermissionDenied $denied ")
        // A denied permission stops frames and restarts the journey, and records a "0" permission
        // response.
        cameraView?.stopFrameProcessorThenRestartJourney()
        logPermissionResponse(isGranted = false)
    }

    private fun logPermissionResponse(isGranted: Boolean) {
        val dimensions = journeyViewModel.buildMetricDimensions(includeCapture = false, stepIdArg = currentStepId)
        dimensions.add(Dimension("user_permission_response", if (isGranted) "1" else "0"))
        dimensions.add(Dimension("touches_count", touchCount.toString()))

        // Elapsed time is measured from startTimeMillis, which is set in onStart.
        JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
            "camera_permission_screen_spent_time",
            dimensions,
            startTimeMillis
        )
    }

    /**
     * initialize passes this listener to the SelfieSmartProcessor it creates.
     */
    private val processorCallback: SelfieSmartProcessor.SelfieProcessorListener = this

    // ── Live-detection overlay helpers ───────────────────────────────────────

    /**
     * Hands the overlay's oval rect to the processor once it is laid out,
     * unless the processor already has one.
     */
    private fun syncOverlayRect() {
        // Runs on every layout pass and every frame, but only sets the rect while the processor
        // has none; the oval rect may still be null until its first draw, in which case a later
        // call sets it.
        processor?.let {
            if (it.targetRect == null) {
                it.targetRect = overlayDrawer?.ovalRect
            }
        }
    }

}
