/*
 * Holds the state and LiveData of the selfie capture and confirm screens, and passes finished
 * selfies on to the shared JourneyViewModel. A camera photo enters through onPhotoCaptured and a
 * gallery image through processSelfieBitmap directly. Either way the bitmap is JPEG-encoded into
 * journeyViewModel.pendingData, then either navigates to the Confirm state or starts processing at
 * once. From the confirm screen, submit() starts the same processing step. retryCount lives across
 * captures and drives the forced flag of retry events.
 */
package app.ui.selfie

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
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.log.Log
import com.jaltezo.common.transcoder.SessionRecorder
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepRetry
import com.jaltezo.sdk.journey.steps.selfie.SelfieProcessorResponse
import com.jaltezo.sdk.journey.steps.selfie.SelfieSmartProcessor
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

/**
 * Compared against retryCount when a capture fails, to set StepRetry.isForced.
 */
private const val MAX_RETRY_COUNT = 1
class SelfieCaptureViewModel(
    application: Application,
    val journeyViewModel: JourneyViewModel
) : LoadingViewModel(application, JalteZo.preferredTheme) {

    val navEvents: SingleLiveEvent<NavEvent> = SingleLiveEvent()
    val isProcessing = MutableLiveData(false)
    val showInstruction = MutableLiveData(false)
    val errorMessage = SingleLiveEvent<String>()
    val retryEvents: SingleLiveEvent<StepRetry> = SingleLiveEvent()
    /**
     * Copies the current step's instructions once, at construction. Later step changes do not
     * update it.
     */
    val inCameraInstructions = MutableLiveData(journeyViewModel.currentStep?.inCameraInstructions)
    val cameraUploadButtonText = MutableLiveData(getApplication<Application>().getWhiteLabelString(R.string.camera_upload_button_text_android))
    /**
     * Takes allowFileUpload's value once, at construction. It does not follow later changes to
     * that LiveData.
     */
    val galleryAvailable: MutableLiveData<Boolean> =  MutableLiveData(journeyViewModel.allowFileUpload.value)
    var smartProcessor: SelfieSmartProcessor? = null
    var sessionRecorder: SessionRecorder? = null
    var ovalOverlay: OvalOverlayGraphic? = null

    var captureEnabled = MutableLiveData(false)
    var statusText = MutableLiveData("")
    var actionType: Step.SelfieActionType? = null
    val selfieSubTitle = MutableLiveData(application.getWhiteLabelString(R.string.selfie_in_camera_sub_title))
    /**
     * Starts as OBJECT_NOT_FOUND until a processor response replaces it.
     */
    var lastResponse: SelfieProcessorResponse = SelfieProcessorResponse.OBJECT_NOT_FOUND


    val labels = ButtonLabels()

    inner class ButtonLabels {
        val nextLabel = MutableLiveData(getApplication<Application>().getWhiteLabelString(R.string.next))
        val recaptureLabel = MutableLiveData(getApplication<Application>().getWhiteLabelString(R.string.recapture_document))
        val heading = MutableLiveData(getApplication<Application>().getWhiteLabelString(R.string.selfie_confirm_header))
        val detailLabel = MutableLiveData(getApplication<Application>().getWhiteLabelString(R.string.selfie_confirm_detail))
        // The session video's upload progress
        val progressText = MutableLiveData<String>()
    }

    /**
     * Never reset here, so failures add up over the view model's lifetime. With MAX_RETRY_COUNT 1,
     * the first failure gives retryCount 1 and isForced true, and the second gives 2 and false.
     */
    var retryCount = 0

    fun onPhotoCaptured(capturedPhoto: Bitmap) {
        viewModelScope.launch {
            // The camera frame is rotated by -90 degrees before use. The rotated copy is kept in
            // capturedBitmap so RecycleBitmapsAction can free it later.
            capturedBitmap = capturedPhoto.rotateBitmap(-90f)
            try {
                val bitmap = capturedBitmap!!
                journeyViewModel.stepState.value = Step.StepState.Camera
                processSelfieBitmap(bitmap)
            } catch (e: Exception) {
                retryCount++
                retryEvents.value = StepRetry(
                    localizedMessage = null,
                    message = e.message,
                    isForced = MAX_RETRY_COUNT >= retryCount
                )
            }

        }
    }

    /**
     * Does nothing unless the journey's current step exists and is a Selfie step. Gallery picks
     * call this directly, bypassing the rotation in onPhotoCaptured.
     */
    fun processSelfieBitmap(bitmap: Bitmap) {
        Log.recordMethod()
        journeyViewModel.currentStep?.let { currentStep ->
            if (currentStep.stepType == Step.StepType.Selfie) {
                journeyViewModel.stepMetadata.imageResolution = "${bitmap.width}x${bitmap.height}"
                journeyViewModel.stepMetadata.nfcVendor = null
                journeyViewModel.stepMetadata.nfcSDKVersionNumber = null
                val bos = ByteArrayOutputStream()
                // JPEG quality 90. The resulting bytes become the step's pending upload payload.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos)

                journeyViewModel.pendingData = bos.toByteArray()
                // A null skipConfirmScreen counts as not skipping, so the Confirm screen is shown
                // unless the flag is exactly true.
                if (journeyViewModel.skipConfirmScreen.value != true) {
                    journeyViewModel.navigationEvents.value = StepNavigationEvent(
                        stepType = currentStep.stepType,
                        args = listOf(Step.StepState.Confirm)
                    )
                } else {
                    // Raised before processImage so the UI shows processing while the upload runs.
                    journeyViewModel.stepEvents.processingEvent.value = true
                    journeyViewModel.processImage(
                        callback = StepBitmapCaptureNotifier(journeyViewModel, currentStep, bitmap)
                    )
                }
            }
        }
    }

    var capturedBitmap: Bitmap? = null

    /**
     * Next on the confirm screen: uploads the step's pending selfie, and its session video if
     * recorded.
     */
    fun submit() {
        // Without a current step there is nothing to upload, so no processing state is raised.
        val currentStep = journeyViewModel.currentStep ?: return
        journeyViewModel.stepEvents.processingEvent.value = true
        // When journeyViewModel.bitmap holds no value, processImage is called with a null
        // callback.
        journeyViewModel.processImage(
            callback = journeyViewModel.bitmap.value?.let { StepBitmapCaptureNotifier(journeyViewModel, currentStep, it) }
        )
    }


    class Factory(
        private val application: Application,
        private val journeyViewModel: JourneyViewModel
    ): ViewModelProvider.AndroidViewModelFactory(application) {
        /**
         * Ignores modelClass and always builds a SelfieCaptureViewModel. The unchecked cast only
         * holds when this factory is requested for that class.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            return SelfieCaptureViewModel(application, journeyViewModel) as T
        }

    }
}
