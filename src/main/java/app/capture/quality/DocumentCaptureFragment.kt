/*
 * Runs a camera document-capture screen. Camera frames from the embedded camera view go through
 * the view model's controller to a DocumentCaptureProcessor. The processor reports back through
 * onResult, which sets the guidance text and frame color, stores the frame for manual capture, or
 * passes it to captureFrame on auto capture. The fragment, its DocumentViewModel and the
 * activity-wide JourneyViewModel share state through LiveData: finishRequested switches the screen
 * to manual capture, isUploading and isPreviewVisible control the capture button, and stepMetadata
 * collects the capture's metadata. The processor is created in initialize and released in
 * onDestroyView, and layout passes hand it its crop rect.
 */
package app.capture.quality

import android.app.Application
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.jaltezo.common.JalteZoSDKFileStorageHelper
import com.jaltezo.common.data.models.JalteZoSDKPreferredImageResolution
import com.jaltezo.common.events.PopUpEvent
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.showConfirmationDialog
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.common.log.TraceLog
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.common.util.JalteZoSDKDeviceUtils
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.data.models.MetaData
import com.jaltezo.sdk.data.models.SmartProcessorLatency
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.databinding.FragmentDocumentJaltezoSdkBinding
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKCameraView
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKTransformToScreen
import com.jaltezo.sdk.journey.steps.document.DocumentProcessorResponse
import com.jaltezo.sdk.journey.steps.document.DocumentQuality
import app.adapter.listener.rotateBitmap
import app.jaltezo.ui.BindingFragment
import app.jaltezo.ui.RectTransform
import app.journey.JourneyViewModel
import java.util.Timer
import kotlin.NoWhenBranchMatchedException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The processor created in initialize gets resultListener, which is this fragment. Results, errors
 * and debug bitmaps therefore arrive through the ProcessorListener overrides below.
 */
class DocumentCaptureFragment : BindingFragment<FragmentDocumentJaltezoSdkBinding>(FragmentDocumentJaltezoSdkBinding::inflate), DocumentCaptureProcessor.ProcessorListener {

    /**
     * Scoped to the activity, so step data, metadata and finish requests are shared with the rest
     * of the journey.
     */
    val journeyViewModel by activityViewModels<JourneyViewModel>()
    /**
     * Read once on first access, so later changes to journeyViewModel.currentStep are not seen
     * here; captureFrame and initialize read currentStep directly instead.
     */
    private val processingStep by lazy { journeyViewModel.currentStep }

    /**
     * Stays null when finishRequested was already true in initialize, and becomes null after
     * resetCapture or onDestroyView; every use goes through a null-safe call.
     */
    var frameProcessor: DocumentCaptureProcessor? = null
    /**
     * Cleared whenever initialize builds a new processor, so the next camera frame builds that
     * processor's screen transform.
     */
    private var transformInitialized = false

    private var cameraView: JalteZoSDKCameraView? = null

    /**
     * The newest frame kept for the capture button. onResult sets it for non-auto results, and the
     * frame observer sets it on every frame while isUploading is true.
     */
    private var pendingFrame: CameraFrame? = null

    private val maxCaptureDurationMillis = 300_000
    /**
     * Set in onStart and passed as the start time of the camera-permission metric.
     */
    private var startTimeMillis = 0L
    /**
     * -1 when the journey has no step id at view creation.
     */
    private var currentStepId = 0
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private val resultListener = this
    /**
     * Null when the watermark is shown, when the step's ratio is exactly 0, and after
     * onDestroyView; tap-to-focus, the bounding box and frame coloring all check it.
     */
    private var documentOverlay: FrameOverlayGraphic? = null
    /**
     * Scoped to this fragment, and built by a factory that receives the application and the shared
     * journeyViewModel.
     */
    private val captureViewModel: DocumentViewModel by viewModels {
        DocumentViewModel.CaptureViewModelFactory(requireActivity().application, journeyViewModel)
    }

    /**
     * Shows the captured frame as preview, stops frame processing and hands the frame to the view model.
     */
    private fun captureFrame(frame: CameraFrame) {
        // The preview is drawn only when the frame carries a bitmap, but processing still stops
        // and the metadata is still written when it does not.
        frame.bitmap?.let { unWrapped ->
            val rotatedBitmap = unWrapped.rotateBitmap(frame.rotationDegrees.toFloat())
            // Built from the screen size and the rotated bitmap's own size;
            // projectBitmapOnParentView produces the bitmap that Glide loads before it applies the
            // RectTransform.
            val transform = JalteZoSDKTransformToScreen(
                Resources.getSystem().displayMetrics.widthPixels,
                Resources.getSystem().displayMetrics.heightPixels,
                rotatedBitmap.width,
                rotatedBitmap.height,
                false
            )
            // Uses the same 1.7 default as the overlay in onViewCreated when the step or its ratio
            // is null.
            val aspectRatio: Float = journeyViewModel.currentStep?.documentOverlayAspectRatio ?: 1.7f
            val rectTransform = RectTransform(aspectRatio)

            Glide.with(requireActivity())
                .load(transform.projectBitmapOnParentView(rotatedBitmap))
                .apply(RequestOptions().transform(rectTransform))
                .listener(object : RequestListener<Drawable?> {
                    // Both callbacks return false, so Glide still handles the result itself: it
                    // sets the drawable on the preview, or runs its failure handling.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }

                })
                .into(binding.capturedImagePreview)
        }
        // Camera delivery and processing both stop here, so no later onResult can trigger a second
        // capture of the same document.
        cameraView?.stopFrameProcessor()
        frameProcessor?.stop()
        // The bitmap check runs only when quality checking is on and the confirm screen is not
        // skipped; a null skip flag counts as not skipped.
        if (journeyViewModel.qualityCheckEnabled.value == true
            && journeyViewModel.skipConfirmScreen.value != true
        ) {
            frame.bitmap?.let { bitmap ->
                CapturedBitmapTask(this, bitmap).run()
            }
        }

        journeyViewModel.stepMetadata.apply {
            mediaSource = MetaData.MEDIA_SOURCE_CAMERA.meta
            val overlay = documentOverlay
            // The box is null without an overlay rect, and also before the first camera frame has
            // built the processor's screenTransform.
            documentOverlayBoundingBox = when {
                overlay?.overlayRect == null -> null
                frameProcessor?.screenTransform != null -> {
                    // The overlay RectF is first rounded outward to whole pixels, for example
                    // (10.2, 20.7, 100.1, 200.9) becomes (10, 20, 101, 201), and then mapped back
                    // through the screen transform.
                    frameProcessor!!.screenTransform!!.applyReversedTranslation(Rect().apply { overlay.overlayRect!!.roundOut(this) })
                }
                else -> null
            }
        }

        // Launched in the view model's scope, which belongs to the view model rather than to this
        // fragment's view.
        captureViewModel.viewModelScope.launch {
            captureViewModel.processCameraFrame(frame)
        }
    }

    /**
     * Switches the screen to manual capture. The controller is detached so frames no longer reach
     * a processor, and isUploading stays true so every frame becomes pendingFrame for the capture
     * button. This runs when finishRequested is true, for example on low memory.
     */
    private fun resetCapture() {
        captureViewModel.isUploading.value = true
        captureViewModel.isPreviewVisible.value = true
        captureViewModel.controller = null
        frameProcessor?.stop()
        frameProcessor = null
        captureViewModel.placeholderText.value = requireContext().getWhiteLabelString(R.string.document_manual_capture)
        if (binding.capture.visibility == View.GONE) {
            binding.capture.visibility = View.VISIBLE
        }
    }

    private fun observeLiveData() {
        // Existing observers are removed before new ones are added, so calling this again does not
        // stack duplicate observers on the same lifecycle owner.
        captureViewModel.navEvents.removeObservers(viewLifecycleOwner)
        captureViewModel.retryEvents.removeObservers(viewLifecycleOwner)
        captureViewModel.toastMessages.removeObservers(viewLifecycleOwner)
        cameraView?.captureEvent?.removeObservers(viewLifecycleOwner)
        cameraView?.isCameraPermissionGranted?.removeObservers(viewLifecycleOwner)
        cameraView?.isCameraPermissionDenied?.removeObservers(viewLifecycleOwner)
        cameraView?.frameEvent?.removeObservers(viewLifecycleOwner)
        captureViewModel.frameColor.removeObservers(viewLifecycleOwner)
        journeyViewModel.finishRequested.removeObservers(viewLifecycleOwner)
        // onViewCreated sets finishRequested on low memory before this observer exists; LiveData
        // hands the current value to the new observer, so the reset still happens.
        journeyViewModel.finishRequested.observe(viewLifecycleOwner) { isLowOnMemory ->
            if (isLowOnMemory == true) resetCapture()
        }
        // Only PopUpEvent is acted on, and it is forwarded as a fresh PopUpEvent to the journey's
        // navigation; other event types are ignored.
        captureViewModel.navEvents.observe(viewLifecycleOwner) { event ->
            when (event) {
                is PopUpEvent -> journeyViewModel.navigationEvents.value = PopUpEvent()
            }
        }
        // The localized resource is preferred. Otherwise the raw message is used, and a null or
        // blank message gives an empty dialog text.
        captureViewModel.retryEvents.observe(viewLifecycleOwner) { retry ->
            val message = retry.localizedMessage?.let {
                requireContext().getWhiteLabelString(it)
            } ?: if (retry.message.isNullOrBlank()) "" else retry.message.orEmpty()
            // A forced retry only shows an info dialog with a retry button. Otherwise a
            // confirmation dialog is shown, and its trailing callback reprocesses processedBitmap,
            // doing nothing when that is null.
            if (retry.isForced) {
                requireContext().showInfoDialog(
                    requireContext().getWhiteLabelString(R.string.error),
                    message,
                    requireContext().getWhiteLabelString(R.string.retry)
                )
            } else {
                requireContext().showConfirmationDialog(
                    requireContext().getWhiteLabelString(R.string.confirmation),
                    message,
                    requireContext().getWhiteLabelString(R.string.retry),
                    requireContext().getWhiteLabelString(R.string.submit),
                    null,
                    {
                        captureViewModel.processedBitmap?.let { captureViewModel.processDocument(it) }
                    }
                )
            }
        }
        captureViewModel.toastMessages.observe(viewLifecycleOwner) { message ->
            requireContext().showInfoDialog(
                requireContext().getWhiteLabelString(R.string.error),
                message
            )
        }
        // onBitmapCaptured runs in a launched coroutine, so isBusy is cleared at once, before that
        // work has finished.
        cameraView?.captureEvent?.observe(viewLifecycleOwner) { bitmap ->
            captureViewModel.viewModelScope.launch {
                captureViewModel.onBitmapCaptured(bitmap)
            }
            captureViewModel.isBusy.value = false
        }
        // Both permission paths restart frame processing, but only an explicit grant logs the
        // permission metric.
        cameraView?.isCameraPermissionGranted?.observe(viewLifecycleOwner) {
            logPermissionMetric(true)
            restartFrameProcessing()
        }
        cameraView?.alreadyHasCameraPermission?.observe(viewLifecycleOwner) {
            restartFrameProcessing()
        }
        cameraView?.isCameraPermissionDenied?.observe(viewLifecycleOwner) {
            // On denial, processing stops and the journey restarts, and the metric is logged
            // afterwards.
            cameraView?.stopFrameProcessorThenRestartJourney()
            logPermissionMetric(false)
        }
        // Does nothing until a pendingFrame exists. Clearing isUploading afterwards stops the
        // frame observer from replacing pendingFrame.
        binding.capture.setOnClickListener {
            pendingFrame?.let {
                journeyViewModel.stepMetadata.apply {
                    captureType = MetaData.CAPTURE_TYPE_MANUAL.meta
                }
                captureFrame(it)
                captureViewModel.isPreviewVisible.value = false
                captureViewModel.isUploading.value = false
            }
        }
        binding.back.setOnClickListener {
            // Back is forwarded only when the host is the SDK journey activity; in any other host
            // the tap is ignored.
            if (requireActivity() is JalteZoSDKJourneyActivity) {
                requireActivity().onBackPressed()
            }
        }
        cameraView?.frameEvent?.observe(viewLifecycleOwner) { unwrapped ->
            if (!transformInitialized) {
                // The frame's height is passed as the width and its width as the height;
                // captureFrame instead passes the rotated bitmap's dimensions unchanged.
                frameProcessor?.screenTransform =
                    JalteZoSDKTransformToScreen(
                        Resources.getSystem().displayMetrics.widthPixels,
                        Resources.getSystem().displayMetrics.heightPixels,
                        unwrapped.height,
                        unwrapped.width,
                        false
                    )

                transformInitialized = true
            }
            // The controller is locked while the frame is stored. Processing is started only when
            // lastFrame is null, as restartFrameProcessing leaves it. Otherwise the stored frame
            // is just replaced, so only the newest one is kept for the controller.
            val ctrl = captureViewModel.controller
            if (ctrl != null) {
                synchronized(ctrl) {
                    ctrl.latestFrame = unwrapped
                    if (ctrl.lastFrame == null) {
                        ctrl.processPendingFrame()
                    }
                }
            }

            // In manual mode every incoming frame becomes the candidate for the capture button.
            if (captureViewModel.isUploading.value == true) {
                pendingFrame = unwrapped
            }
        }
        // Null values are skipped, and onDestroyView sets one so the old color is not replayed to
        // the next view.
        captureViewModel.frameColor.observe(viewLifecycleOwner) { color ->
            color ?: return@observe

            if (documentOverlay != null) {
                documentOverlay!!.framePaint!!.color = color
                documentOverlay!!.postInvalidate()
            } else {
                // For a fully opaque color, alpha 255, the middle stop gets alpha 0.3×255=76.5,
                // which rounds to 77, and the bottom stop gets 178.5, which rounds to 179.
                val gradient = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(
                        Color.TRANSPARENT,
                        Color.argb(
                            (0.3f * Color.alpha(color)).roundToInt(),
                            Color.red(color),
                            Color.green(color),
                            Color.blue(color)
                        ),  // 30% opacity
                        Color.argb(
                            (0.7f * Color.alpha(color)).roundToInt(),
                            Color.red(color),
                            Color.green(color),
                            Color.blue(color)
                        ),  // 70% opacity
                    )
                )
                gradient.cornerRadius = 0f
                binding.gradientView.background = gradient
            }
        }
    }

    /**
     * Public entry point used by the permission observers. When a finish is requested it falls
     * back to manual capture instead. Otherwise it clears the processor's stop flag, lock, frames
     * and sub-processor state so that the next camera frame starts a fresh analysis.
     */
    fun restartFrameProcessing() {
        if (journeyViewModel.finishRequested.value == true) {
            resetCapture()
            return
        }
        frameProcessor?.apply {
            stopFlag = false
            objectProcessor.reset()
            qualityProcessor.reset()
            textProcessor.reset()
            locked = false
            lastFrame = null
            bestFrame = null
            // The warm-up timer is scheduled only once per processor
            if (!warmingUp) {
                // Each time warmingUp is false, a new Timer runs WarmUpTask once after 2000 ms.
                processorWarmingUpTimer = Timer()
                val warmUpTask = WarmUpTask(this)
                processorWarmingUpTimer.schedule(warmUpTask, 2000L)
                warmingUp = true
            }
        }
    }

    override fun onDestroyView() {
        TraceLog("memory", "Document Fragment onDestroyView()")
        // Teardown stops frames first, then drops the processor, and only then detaches listeners
        // and observers.
        frameProcessor?.stop()
        cameraView?.stopFrameProcessor()
        frameProcessor = null
        // Done before super while the binding is still in use, because a listener left on the view
        // tree would keep the fragment reachable.
        binding.documentOverlay.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        layoutListener = null
        captureViewModel.navEvents.removeObservers(viewLifecycleOwner)
        captureViewModel.retryEvents.removeObservers(viewLifecycleOwner)
        captureViewModel.toastMessages.removeObservers(viewLifecycleOwner)

        cameraView?.captureEvent?.removeObservers(viewLifecycleOwner)
        cameraView?.isCameraPermissionGranted?.removeObservers(viewLifecycleOwner)
        cameraView?.isCameraPermissionDenied?.removeObservers(viewLifecycleOwner)
        cameraView?.frameEvent?.removeObservers(viewLifecycleOwner)
        captureViewModel.frameColor.removeObservers(viewLifecycleOwner)

        // LiveData hands its last value to any new observer, so clearing it keeps a recreated view
        // from showing a stale frame color.
        captureViewModel.frameColor.value  = null

        documentOverlay = null
        // super runs last, after every binding access above.
        super.onDestroyView()
    }

    override fun onStart() {
        // Restarts camera delivery on each start, and clears the previous capture from both the
        // journey and the preview.
        cameraView?.startFrameProcessor()
        journeyViewModel.bitmap.value = null
        binding.capturedImagePreview.setImageDrawable(null)
        startTimeMillis = System.currentTimeMillis()
        super.onStart()
        journeyViewModel.stepMetadata.apply {
            // Every start marks the capture as automatic again; the capture button overrides this
            // with manual.
            captureType = MetaData.CAPTURE_TYPE_AUTO.meta
            mediaSource = MetaData.MEDIA_SOURCE_CAMERA.meta
        }
    }

    /**
     * Logs time spent on the screen only while capture is not enabled; initialize sets
     * captureEnabled to false.
     */
    override fun onStop() {
        frameProcessor?.stop()
        cameraView?.stopFrameProcessor()
        super.onStop()
        if (journeyViewModel.captureEnabled.value != true) {
            val dimensions = journeyViewModel.buildMetricDimensions(
                includeCapture = true,
                includeOverlay = true,
                stepIdArg = currentStepId
            ).apply {
                // touchCount comes from initTouchCounter, which onViewCreated calls on this view.
                add(Dimension("touches_count", touchCount.toString()))
            }
            JalteZoSDKMetricLogger.logTimeElapsedMetricEvent("capture_screen_spent_time", dimensions)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // For the back side, the stored image named journeyId_stepId is deleted in a background
        // coroutine that is not tied to this fragment's lifecycle.
        if (processingStep?.isDocumentSideBack == true) CoroutineScope(Dispatchers.IO).launch {
            JalteZoSDKFileStorageHelper.deleteImageFromInternalStorage(
                requireActivity(),
                "${JalteZo.journeyInfo.journeyId}_${processingStep?.stepId}"
            )
        }

        // The low-memory flag is set before observeLiveData, and its observer then resets capture
        // to manual mode.
        if (JalteZoSDKDeviceUtils.isLowOnMemory()) journeyViewModel.finishRequested.value = true
        initTouchCounter(view)
        journeyViewModel.markScreenStart()
        currentStepId = journeyViewModel.stepId.value ?: -1

        // The plain cast throws if the layout has no child fragment with this id.
        cameraView =
            childFragmentManager.findFragmentById(R.id.camera) as JalteZoSDKCameraView
        // The resolution is chosen before the frame processor is started.
        cameraView?.setPreferredImageResolution(
            if (processingStep?.prefer4KResolution == true)
                JalteZoSDKPreferredImageResolution.FOUR_K
            else
                JalteZoSDKPreferredImageResolution.FULL_HD
        )
        cameraView?.startFrameProcessor()
        observeLiveData()
        binding.stepTitle.text = processingStep?.clientStepTitle ?: ""

        // The watermark branch wins, and then no overlay is created. That leaves documentOverlay
        // null, so tap-to-focus does nothing, the bounding box stays null and colors go to the
        // gradient; the processor crops to the watermark's frame. A null ratio also passes the
        // != 0F check and falls back to 1.7.
        when {
            processingStep?.showDocumentWatermark == true -> binding.watermark.visibility = View.VISIBLE
            processingStep?.documentOverlayAspectRatio != 0F -> {
                documentOverlay = FrameOverlayGraphic(binding.documentOverlay, processingStep!!.documentOverlayAspectRatio ?: 1.7f, Color.RED)
                binding.documentOverlay.add(documentOverlay!!)
            }
        }
        // With this flag the preview starts visible, so onResult shows the capture button as soon
        // as results arrive.
        if (processingStep?.alwaysDisplayCaptureButton == true) {
            captureViewModel.isPreviewVisible.value = true
        }
        // Metadata is reset per view. captureMethod stays null until an auto capture sets it, and
        // the bounding box stays null until captureFrame computes it.
        journeyViewModel.stepMetadata.apply {
            startTime = System.currentTimeMillis()
            mediaSource = MetaData.MEDIA_SOURCE_CAMERA.meta
            captureMethod = null
            selectedType = journeyViewModel.selectedDocumentCategory.value?.documentCategoryType?.type
            documentOverlayBoundingBox = null
        }

        // Only ratios below 1 move the preview above the back-icon guideline: 0.7 moves it, while
        // null (read as 1 here, though 1.7 elsewhere) does not.
        val aspectRatio = processingStep?.documentOverlayAspectRatio ?: 1f
        if (aspectRatio < 1f) {
            binding.capturedImagePreview.apply {
                layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                    bottomToTop = R.id.guideline_document_back_icon
                }
            }
        }

        // Reacts only to ACTION_UP inside the overlay rect, and passes the touch point with x and
        // y swapped. The listener always returns true, so the root consumes every touch.
        if (processingStep?.enableTapToFocus == true) binding.contentRoot.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    val documentOverlayRect = documentOverlay?.overlayRect
                    if (documentOverlayRect?.contains(event.x, event.y) == true) {
                        cameraView?.focusOn(PointF(event.y, event.x))
                    }
                }
            }
            // performClick is called so that accessibility services see the touch as a click.
            v.performClick()
            true
        }
    }

    override fun FragmentDocumentJaltezoSdkBinding.initialize() {
        // Gives the layout's data bindings the view model whose LiveData they read.
        binding.documentViewModel = captureViewModel
        // When a finish is already requested, no processor is created and the screen stays in
        // manual mode.
        if (journeyViewModel.finishRequested.value != true) {
            frameProcessor = DocumentCaptureProcessor(resultListener).also {
                // Stricter thresholds apply only to the back side of the document.
                it.strictThresholds = journeyViewModel.currentStep?.documentSide == Step.DocumentSide.Back
            }
            transformInitialized = false
            // Linking the controller is what lets the frame observer feed frames to this
            // processor.
            captureViewModel.controller = frameProcessor
            // The quality settings are copied once, so later changes in the journey do not reach
            // this processor.
            frameProcessor?.qualityCheckEnabled = journeyViewModel.qualityCheckEnabled.value
            frameProcessor?.qualityConfig = journeyViewModel.qualityConfig.value
            journeyViewModel.captureEnabled.value = false
            journeyViewModel.latency = null
        }

        // This fires on every layout pass. updateOverlayLayout returns early once the processor
        // has a crop rect, and otherwise changes the layout only where it differs, so a pass that
        // changes nothing requests no further layout.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener { updateOverlayLayout(this@DocumentCaptureFragment) }
        binding.documentOverlay.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    override fun onError(e: Exception, isDownloading: Boolean) {
        // A model that is still downloading only changes the placeholder text; any other error is
        // logged as an exception metric with its code.
        if (isDownloading) {
            captureViewModel.placeholderText.value = captureViewModel.getApplication<Application>().getWhiteLabelString(R.string.ml_model_downloading)
        } else {
            val dimensions = captureViewModel.journeyViewModel.buildMetricDimensions()
            JalteZoSDKMetricLogger.logExceptionEvent("process_document_frame_exception", e, dimensions, "AC_AAA_01")
        }
    }

    override fun onResult(
        result: DocumentProcessorResponse,
        frame: CameraFrame,
        box: Rect?,
        rotationDegrees: Int,
        documentQuality: DocumentQuality,
        latency: SmartProcessorLatency
    ) {
        // Results are ignored unless pendingAction is exactly false; a null value is ignored too.
        if (journeyViewModel.pendingAction.value != false) return
        journeyViewModel.latency = latency
        captureViewModel.apply {
            // The text, capture method, box and color are updated only when isBusy is exactly
            // false. The capture or pendingFrame step below runs regardless.
            if (isBusy.value == false) {
                // The guidance text is chosen by the response's ordinal. For ordinal 3 the
                // quality's ordinal is checked as well, and any unlisted ordinal throws.
                placeholderText.value = when (result.ordinal) {
                    0 -> R.string.document_not_detected
                    1 -> R.string.document_too_far
                    2 -> R.string.document_out_of_border
                    3 -> when (documentQuality.ordinal) {
                        0 -> R.string.document_quality_bad
                        1, 2 -> R.string.document_analysing
                        3 -> R.string.document_not_detected
                        else -> throw NoWhenBranchMatchedException()
                    }
                    4 -> R.string.document_analysing
                    5 -> R.string.document_auto_capture
                    6 -> R.string.document_manual_capture
                    else -> throw NoWhenBranchMatchedException()
                }.run {
                    getApplication<Application>().getWhiteLabelString(this)
                }

                // A manual-capture response switches to manual mode, and the capture button is
                // shown below.
                if (result == DocumentProcessorResponse.MANUAL_CAPTURE) {
                    isPreviewVisible.value = true
                    isUploading.value = true
                } else if (result == DocumentProcessorResponse.AUTO_CAPTURE) {
                    journeyViewModel.stepMetadata.apply {
                        // A null or false qualityCheckEnabled on the controller selects the OCR
                        // method.
                        captureMethod = when (true) {
                            controller?.qualityCheckEnabled -> MetaData.CAPTURE_METHOD_QUALITY
                            else -> MetaData.CAPTURE_METHOD_OCR
                        }.meta
                        boundingBox = box?.let { oldRect ->
                            val newRect = RectF(oldRect)
                            // Rotating by 270 and then flipping y swaps each point's x and y, so
                            // box (10, 20, 30, 60) becomes (20, 10, 60, 30).
                            val transformationMatrix = Matrix()
                            transformationMatrix.setRotate(270f)
                            transformationMatrix.postScale(1f, -1f)
                            transformationMatrix.mapRect(newRect)
                            val roundedRect = Rect().apply { newRect.roundOut(this) }

                            val (origWidth, origHeight) = frame.run {
                                width to height
                            }
                            val rectToTransform = RectF(roundedRect)
                            val width = origWidth
                            val height = origHeight
                            val matrix = Matrix()
                            // Next the box is rotated by the frame's rotation and shifted back
                            // into the image. With a 1920×1080 frame at 90, (x, y) becomes
                            // (1080−y, x), so (20, 10, 60, 30) becomes (1050, 20, 1070, 60). Other
                            // angles, such as 0, are rotated without a shift.
                            matrix.setRotate(rotationDegrees.toFloat())

                            // For quarter rotations, translate image so it fits in positive space.
                            val xTransform = when (rotationDegrees) {
                                90 -> height.toFloat()
                                180 -> width.toFloat()
                                270 -> 0f
                                else -> 0f
                            }

                            val yTransform = when (rotationDegrees) {
                                90 -> 0f
                                180 -> height.toFloat()
                                270 -> width.toFloat()
                                else -> 0f
                            }
                            matrix.postTranslate(xTransform, yTransform)

                            // Map the rect to reflect the image rotation.
                            matrix.mapRect(rectToTransform)
                            // The result is rounded outward so that the stored box covers every
                            // partly covered pixel.
                            val imageRect = Rect()
                            rectToTransform.roundOut(imageRect)
                            imageRect

                        }
                    }
                }
                // This uses the same ordinals as the message above. The value is read as a color
                // by the frameColor observer, which paints either the overlay frame or the
                // gradient. Any response not listed shows white.
                frameColor.value = when (result.ordinal) {
                    // Uses the same ordinals as the text above, so text and color stay in step for
                    // each response.
                    3 -> {
                        when (documentQuality.ordinal) {
                            0 -> Color.parseColor("#F46A20")
                            1, 2 -> Color.parseColor("#85F471")
                            3 -> Color.parseColor("#FF4206")
                            else -> throw NoWhenBranchMatchedException()
                        }
                    }
                    4, 5 -> Color.parseColor("#85F471")
                    else -> Color.WHITE
                }
            }
        }

        // An auto capture finishes the step at once. Any other response keeps the frame for the
        // capture button, and shows the button only once the preview is visible.
        if (result == DocumentProcessorResponse.AUTO_CAPTURE) {
            journeyViewModel.stepMetadata.captureType = MetaData.CAPTURE_TYPE_AUTO.meta
            captureFrame(frame)
        } else {
            pendingFrame = frame
            if (captureViewModel.isPreviewVisible.value == true && binding.capture.visibility == View.GONE) {
                binding.capture.visibility = View.VISIBLE
            }
        }
    }

    override fun onBitmapReady(bitmap: Bitmap) {
        // Does nothing when no overlay exists, for example when the watermark is shown.
        documentOverlay?.updateDebugPreviewImage(bitmap)
    }

    /**
     * Logs a metric event for camera permission-related screen interaction.
     *
     * @param isGranted Whether the user granted camera permission (`true`) or denied it (`false`).
     */
    private fun logPermissionMetric(isGranted: Boolean) {
        // Elapsed time is measured from startTimeMillis, which onStart set.
        val dimensions = journeyViewModel.buildMetricDimensions(false).apply {
            add(Dimension("user_permission_response", if (isGranted) "1" else "0"))
            add(Dimension("touches_count", touchCount.toString()))
        }
        JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
            "camera_permission_screen_spent_time",
            dimensions,
            startTimeMillis
        )
    }

    companion object {
        /**
         * Hands the overlay rect (or the watermark's frame) to the processor once, then places the
         * title, back icon and preview relative to the overlay's bottom edge.
         */
        private fun updateOverlayLayout(fragment: DocumentCaptureFragment) {
            // The crop is handed over once. If it is still null, the next layout pass tries again.
            val processor = fragment.frameProcessor
            // Together with the null checks below, this keeps the crop from being reassigned on
            // later layout passes.
            if (processor?.crop != null) return
            // The watermark's fallback frame uses its position in its parent, and only once it is
            // visible and laid out: left 40, top 300, right 1040 and bottom 900 give RectF(40,
            // 300, 1040, 900).
            processor?.crop = fragment.documentOverlay?.overlayRect
                ?: fragment.binding.watermark.takeIf { it.visibility == View.VISIBLE && it.width > 0 }
                    ?.run { RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat()) }
            try {

                // The overlay's bottom edge is frameTop + frameHeight, for example 400 + 600 =
                // 1000. Without an overlay it is 0, and then nothing below runs.
                val guidelineBottom =
                    if (fragment.documentOverlay == null) 0F else fragment.documentOverlay!!.frameHeight + fragment.documentOverlay!!.frameTop
                if (guidelineBottom != 0F)
                    fragment.binding.apply {
                        // If the guideline's top is 950, an overlay ending at 1000 counts as high,
                        // which hides the title and the back icon.
                        val isScreenHigh =
                            guidelineBottom >= guidelines.guidelineDocumentBackIcon.top
                        // Layout params are set only when they change: setting them requests another layout pass.
                        if (fragment.processingStep?.isAspectRatioOverlapping == true &&
                            (capturedImagePreview.layoutParams as ConstraintLayout.LayoutParams).bottomToTop != R.id.guideline_document_back_icon)
                            capturedImagePreview.apply {
                                layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                                    bottomToTop = R.id.guideline_document_back_icon
                                }
                            }
                        cameraTitle.visibility =
                            (if (isScreenHigh) View.GONE else View.VISIBLE)
                        // The back icon is shown only for the back side, and only while the
                        // overlay ends above the guideline.
                        ivStepBack.visibility =
                            if (isScreenHigh || fragment.processingStep?.documentSide != Step.DocumentSide.Back)
                                View.GONE
                            else View.VISIBLE
                    }
            } catch (_: NullPointerException) {
            } catch (e: Exception) {
                // A NullPointerException is dropped silently; any other exception is printed, and
                // the layout pass carries on.
                e.printStackTrace()
            }
        }
    }

}
