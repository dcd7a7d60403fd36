/*
 * Capture and file pick both end in confirmOrUpload. processCameraFrame turns a camera frame
 * upright and stores it as the journey's bitmap. onBitmapCaptured then sets the Camera state, and
 * processDocument compresses the bitmap to JPEG as the journey's pending data. A picked file
 * reaches confirmOrUpload from DocumentSelectedCoroutine with its raw bytes. confirmOrUpload
 * either opens the confirm screen, whose Next calls submit, or uploads at once. State that
 * outlives the screen (pending data, bitmap, step state and events) lives in the shared
 * JourneyViewModel.
 */
package app.capture.quality

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import app.adapter.listener.rotateBitmap
import app.journey.JourneyViewModel
import app.journey.StepBitmapCaptureNotifier
import app.journey.nav.StepNavigationEvent
import com.jaltezo.common.LoadingViewModel
import com.jaltezo.common.events.NavEvent
import com.jaltezo.common.events.SingleLiveEvent
import com.jaltezo.common.log.Log
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepRetry
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

/**
 * Failures allowed before retry is refused, as for the selfie.
 */
private const val MAX_RETRY_COUNT = 1

/**
 * State of the document capture, file pick and confirm screens. A captured or picked document goes
 * to the journey as the step's pending upload, then to the confirm screen or, when that is
 * skipped, straight to the upload.
 */
class DocumentViewModel(
    application: Application,
    val journeyViewModel: JourneyViewModel
) : LoadingViewModel(application, JalteZo.preferredTheme) {

    val navEvents: SingleLiveEvent<NavEvent> = SingleLiveEvent()
    val retryEvents: SingleLiveEvent<StepRetry> = SingleLiveEvent()
    val toastMessages = SingleLiveEvent<String>()

    // While uploading, each camera frame is kept for the capture button, which shows with the preview
    val isUploading = MutableLiveData(false)
    val isPreviewVisible = MutableLiveData(false)
    val placeholderText = MutableLiveData("")

    // The colour of the current capture state, for the document frame
    val frameColor = MutableLiveData<Int?>()
    val isBusy = MutableLiveData(false)
    var controller: DocumentCaptureProcessor? = null
    /**
     * Holds the last bitmap processDocument compressed. It is the same instance given to
     * StepBitmapCaptureNotifier, which recycles it when its callback runs.
     */
    var processedBitmap: Bitmap? = null
    /**
     * Counts the failures in onBitmapCaptured; the count decides the last flag of each StepRetry.
     */
    var retryCount = 0
    val buttonLabels = ButtonLabels()

    class ButtonLabels {
        val selectionEnabled = MutableLiveData(false)
    }

    /**
     * The captured camera frame, turned upright, becomes the journey's image and the step's upload.
     */
    fun processCameraFrame(frame: CameraFrame) {
        // A frame without a bitmap is dropped. rotationDegrees is applied so the stored image is
        // upright.
        val bitmap = frame.bitmap?.rotateBitmap(frame.rotationDegrees.toFloat()) ?: return
        // The journey's bitmap is set first, so that submit can find it later and hand it to its
        // notifier.
        journeyViewModel.bitmap.value = bitmap
        onBitmapCaptured(bitmap)
    }

    fun onBitmapCaptured(bitmap: Bitmap) {
        viewModelScope.launch {
            // The catch compares MAX_RETRY_COUNT >= retryCount. The first failure gives 1 >= 1,
            // which is true, and every later failure gives false.
            try {
                journeyViewModel.stepState.value = Step.StepState.Camera
                processDocument(bitmap)
            } catch (e: Exception) {
                // As for the selfie: the first failure may only retry, later ones may also submit
                retryCount++
                retryEvents.value = StepRetry(null, e.message, MAX_RETRY_COUNT >= retryCount)
            }
        }
    }

    /**
     * The JPEG of the bitmap becomes the step's pending upload.
     */
    fun processDocument(bitmap: Bitmap) {
        Log.recordMethod()
        // Without a current step nothing is stored and nothing is uploaded.
        val currentStep = journeyViewModel.currentStep ?: return
        processedBitmap = bitmap
        // The resolution is recorded as width x height, for example "1920x1080".
        journeyViewModel.stepMetadata.imageResolution = "${bitmap.width}x${bitmap.height}"
        val bos = ByteArrayOutputStream()
        // JPEG at quality 90. The result replaces any pending data left by an earlier capture of
        // the step.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos)
        journeyViewModel.pendingData = bos.toByteArray()
        confirmOrUpload(currentStep, StepBitmapCaptureNotifier(journeyViewModel, currentStep, bitmap))
    }

    /**
     * Shows the confirm screen for the step's pending upload, or starts the upload when the step
     * skips it.
     */
    fun confirmOrUpload(currentStep: Step.ProcessingStep, callback: (Boolean) -> Unit) {
        // A null flag counts as false, so the confirm screen appears unless skipping is set to
        // true.
        if (journeyViewModel.skipConfirmScreen.value != true) {
            journeyViewModel.navigationEvents.value =
                StepNavigationEvent(currentStep.stepType, listOf(Step.StepState.Confirm))
        } else {
            // The processing flag goes up before the upload starts. On the confirm path the same
            // happens later, in submit.
            journeyViewModel.stepEvents.processingEvent.value = true
            journeyViewModel.processImage(callback = callback)
        }
    }

    /**
     * Next on the confirm screen: uploads the step's pending capture.
     */
    fun submit() {
        // When the journey holds no bitmap, processImage gets a null callback, so no capture
        // notification or recycling follows.
        val currentStep = journeyViewModel.currentStep ?: return
        journeyViewModel.stepEvents.processingEvent.value = true
        journeyViewModel.processImage(
            callback = journeyViewModel.bitmap.value?.let { StepBitmapCaptureNotifier(journeyViewModel, currentStep, it) }
        )
    }

    /**
     * Builds this view model around the activity's JourneyViewModel, which the plain
     * AndroidViewModelFactory has no way to pass in.
     */
    class CaptureViewModelFactory(
        private val application: Application,
        private val journeyViewModel: JourneyViewModel
    ) : ViewModelProvider.AndroidViewModelFactory(application) {
        /**
         * Ignores modelClass and always builds a DocumentViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            return DocumentViewModel(application, journeyViewModel) as T
        }
    }
}
