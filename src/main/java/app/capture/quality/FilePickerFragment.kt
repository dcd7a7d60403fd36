/*
 * Opens a system file picker when the dialog is created, vets the chosen file and stores the
 * result in the activity-wide journey view model for the document step. The picker's callback has
 * three outcomes: an accepted file, a file over 4 MiB, or a failure or cancel. An accepted file's
 * preview bitmap, URI and step metadata are written to the journey view model, and a
 * DocumentSelectedCoroutine is run in the step view model's scope. Rejections and cancels set
 * cancel flags or show a dialog, and resetSelection pops back. The pendingAction flag is raised in
 * onCreate and cleared when the callback finishes.
 */
package app.capture.quality

import android.app.ActivityManager
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import app.journey.JourneyViewModel
import app.journey.nav.picker.GalleryMockPicker
import app.journey.nav.picker.ImagePicker
import com.jaltezo.common.events.PopUpEvent
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.MetaData
import kotlinx.coroutines.launch

class FilePickerFragment : DialogFragment() {

    /**
     * Set in onCreate and passed to logTimeSpent as the start of the interval that is logged as
     * elapsed time.
     */
    var startTime: Long = 0

    val journeyViewModel: JourneyViewModel by activityViewModels()
    /**
     * Scoped to this fragment, but its factory is given the activity-scoped journeyViewModel, so
     * both models see the same journey state.
     */
    val stepViewModel: DocumentViewModel by viewModels {
        DocumentViewModel.CaptureViewModelFactory(
            requireActivity().application,
            journeyViewModel,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Initialize pick-image
        super.onCreate(savedInstanceState)
        startTime = System.currentTimeMillis()
        journeyViewModel.pendingAction.value = true
        journeyViewModel.captureEnabled.value = true

        // Reflection probe: true only if that class is on the classpath; a ClassNotFoundException
        // means false.
        val isTestActivityAvailable = try {
            Class.forName("com.jaltezo.sdk.testing.ui.initiate.InitiateActivity")
            true
        } catch (e: ClassNotFoundException) {
            false
        }

        // True when the device is not running in a test harness. From Android Q the
        // user-test-harness check is used, and the older check is used below Q.
        val isTestHarnessMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            !ActivityManager.isRunningInUserTestHarness()
        } else !ActivityManager.isRunningInTestHarness()

        // The mock picker is used under a test harness or when the testing app is present
        val filePicker = if (isTestHarnessMode && !isTestActivityAvailable) ImagePicker() else GalleryMockPicker()

        // The builder calls run in sequence, and launchPicker opens the picker. The callback below
        // runs on every outcome, success or not.
        filePicker
            .attachHostFragment(this)
            .setMimeTypes(  arrayOf("application/pdf", "image/jpeg", "image/png","image/heic", "image/heif", "image/exif", "image/jpg", "image/bmp",) )
            .setFilePickedCallback { success, data, errorCode ->
                if (success) {
                    // The success branch assumes data and its uri are non-null. The !! operators
                    // throw if either one is missing.
                    val fileUri = data!!.uri!!
                    val resolver = requireActivity().contentResolver
                    val returnCursor = resolver.query(fileUri, null, null, null, null)
                    // Stays 0 when the query returns a null cursor, so that file passes the size
                    // check below.
                    var fileSize = 0.0F
                    returnCursor?.use {
                        val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                        it.moveToFirst()
                        // Bytes to MiB. For example, 5,242,880 bytes / 1024 / 1024 = 5.0, which is
                        // over 4.0, so the file is rejected.
                        fileSize = (it.getLong(sizeIndex) / 1024.0F) / 1024.0F
                    }
                    if(fileSize > 4.0F){
                        val errorType = "big_image_exception"
                        journeyViewModel.cancelRequested.value=true
                        journeyViewModel.cancelType.value = errorType
                        requireContext().showInfoDialog(
                            requireContext().getWhiteLabelString(R.string.error),
                            requireContext().getWhiteLabelString(R.string.image_size_gallery_accepted_msg),
                            callback = RetryHandlerAction(this)
                        )
                    } else {
                        stepViewModel.buttonLabels.selectionEnabled.value = true
                        // A PDF gets a fixed drawable as its preview, and no image resolution is
                        // recorded for it.
                        if (data.mimeType == "application/pdf") {
                            journeyViewModel.bitmap.value =
                                BitmapFactory.decodeResource(requireActivity().resources, R.drawable.pdf_icn)
                        } else {
                            val bitmap = data.bitmap
                            journeyViewModel.bitmap.value = bitmap
                            // Gives a value such as "1920x1080". A null bitmap gives "nullxnull".
                            journeyViewModel.stepMetadata.imageResolution = "${bitmap?.width}x${bitmap?.height}"
                        }
                        journeyViewModel.stepMetadata.apply {
                            mediaSource = MetaData.MEDIA_SOURCE_GALLERY.meta
                            captureType = ""
                        }
                        journeyViewModel.imageUri.value = data.uri
                        // Runs in the step view model's scope, so the work is tied to that model's
                        // lifetime rather than to this callback.
                        stepViewModel.viewModelScope.launch {
                            DocumentSelectedCoroutine(stepViewModel, data)()
                        }
                        // Set after the launch, so captureType ends up as the manual value and
                        // replaces the empty string set above.
                        journeyViewModel.stepMetadata.apply {
                            captureType = MetaData.CAPTURE_TYPE_MANUAL.meta
                            mediaSource = MetaData.MEDIA_SOURCE_GALLERY.meta
                        }
                        logTimeSpent()
                        // A second metric with capture and overlay dimensions. Unlike
                        // logTimeSpent, no start time is passed here.
                        val metricDimensions = journeyViewModel.buildMetricDimensions(
                            includeCapture = true,
                            includeOverlay = true
                        )
                        JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
                            "capture_screen_spent_time",
                            metricDimensions
                        )
                    }
                } else {
                    // A non-null errorCode is a picker error and shows a dialog before resetting.
                    // Null is treated as a user cancel and resets at once.
                    if (errorCode != null) {
                        requireContext().showInfoDialog(
                            requireContext().getWhiteLabelString(R.string.error),
                            if (errorCode == JalteZoErrorCode.FILE_TYPE_NOT_SUPPORTED) "This file type is not supported." else this.getString(
                                R.string.backend_error_submitting_step_msg
                            ),
                            requireContext().getWhiteLabelString(R.string.ok)
                        ) {
                            resetSelection(this@FilePickerFragment)
                        }
                    }else{
                        journeyViewModel.cancelRequested.value = true
                        journeyViewModel.cancelType.value = "user_step_cancel"
                        resetSelection(this@FilePickerFragment)
                    }
                }
                // Clears the flag raised in onCreate. Every branch above reaches this line.
                journeyViewModel.pendingAction.value = false
            }
            .launchPicker()
    }

    /**
     * Clears the media metadata, logs the picker time, disables capture and emits a PopUpEvent to
     * navigate away. The state changes are applied to the fragment that is passed in.
     */
    fun resetSelection(filePickerFragment: FilePickerFragment) {
        filePickerFragment.journeyViewModel.stepMetadata.apply {
            mediaSource = ""
            captureType = ""
        }
        filePickerFragment.logTimeSpent()
        filePickerFragment.journeyViewModel.captureEnabled.value = false
        filePickerFragment.journeyViewModel.navigationEvents.value = PopUpEvent()
    }


    /**
     * Logs the time elapsed since startTime, which onCreate sets.
     */
    fun logTimeSpent() {
        val metricDimensions = journeyViewModel.buildMetricDimensions(true)
        JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
            "file_picker_screen_spent_time",
            metricDimensions,
            startTime
        )
    }

}
