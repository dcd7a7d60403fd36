package app.ui.selfie

import android.provider.OpenableColumns
import androidx.lifecycle.viewModelScope
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.MetaData
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepDocument
import kotlinx.coroutines.launch

/**
 * Callback when user's selfie is selected from the device gallery.
 * @param fragment FilePickerFragment
 */
class GalleryResultHandler(private val fragment: FilePickerFragment) : (Boolean, StepDocument?, Int?) -> Unit {

    /**
     * Callback after file picker activity returns result indicating success/cancellation.
     * If the file size is > 4 MB, it cannot be uploaded. The current step is interrupted in that case.
     * @param success Whether the user image has been selected
     * @param result StepDocument containing image details
     * @param errorCode Why the file was refused, or null
     */
    override fun invoke(success: Boolean, result: StepDocument?, errorCode: Int?) {
        if (success) {
            // Success assumes result and its uri are non-null; otherwise this throws.
            val uri = result!!.uri!!
            val cursor = fragment.requireActivity().contentResolver.query(uri, null, null, null, null)
            // OpenableColumns.SIZE is in bytes, e.g. 5,242,880 bytes gives 5.0 MB. A null cursor
            // counts as 0 MB, so the image is accepted.
            val sizeInMegBytes = cursor?.use {
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                it.moveToFirst()
                it.getLong(sizeIndex) / 1024f / 1024f
            } ?: 0f
            // The comparison is strict, so an image of exactly 4.0 MB is accepted.
            if (sizeInMegBytes > 4f) {
                /* Images above 4 MB are rejected and the step is cancelled */
                fragment.viewModel.cancelRequested.value = true
                fragment.viewModel.cancelType.value = "big_image_exception"
                fragment.requireContext().showInfoDialog(fragment.requireContext().getWhiteLabelString(R.string.error), fragment.requireContext().getWhiteLabelString(R.string.image_size_gallery_accepted_msg)) {
                    // Metadata is reset only once the dialog is dismissed.
                    fragment.resetMetadata()
                }
            } else {
                val bitmap = result.bitmap
                fragment.viewModel.bitmap.value = bitmap
                fragment.viewModel.imageUri.value = result.uri
                fragment.viewModel.stepMetadata.imageResolution = "${bitmap?.width}x${bitmap?.height}"
                val sharedViewModel = fragment.sharedViewModel
                val selectedBitmap = result.bitmap!!
                sharedViewModel.viewModelScope.launch {
                    // Marks the capture as coming from the gallery before the same processing used
                    // for camera captures.
                    sharedViewModel.journeyViewModel.stepState.value = Step.StepState.Gallery
                    sharedViewModel.processSelfieBitmap(selectedBitmap)
                }
                fragment.viewModel.stepMetadata.also {
                    it.captureType = MetaData.CAPTURE_TYPE_MANUAL.meta
                    it.mediaSource = MetaData.MEDIA_SOURCE_GALLERY.meta
                }
                fragment.logElapsedTime()
                val list = fragment.viewModel.buildMetricDimensions(
                    includeCapture = true, includeOverlay = true
                )
                JalteZoSDKMetricLogger.logTimeElapsedMetricEvent("capture_screen_spent_time", list)
            }
        } else {
            // Cancelling the picker cancels the whole step with type "user_step_cancel".
            fragment.viewModel.cancelRequested.value = true
            fragment.viewModel.cancelType.value = "user_step_cancel"
            fragment.resetMetadata()
        }
        // Runs on every outcome: accepted, rejected or cancelled.
        fragment.viewModel.pendingAction.value = false
    }
}
