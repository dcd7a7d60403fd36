/*
 * Dialog fragment that marks the journey as busy when created, then launches a file picker limited
 * to a fixed list of image MIME types. A mock gallery picker is chosen under a test harness or
 * when a testing activity class is on the classpath; otherwise the real image picker is used.
 * Results go to a GalleryResultHandler that is given this fragment. resetMetadata clears the
 * step's media fields, logs the time spent since onCreate, disables capture and emits a pop-up
 * navigation event. The journey view model is shared with the activity, while the selfie capture
 * view model is scoped to this fragment.
 */
package app.ui.selfie

import android.app.ActivityManager
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import app.journey.JourneyViewModel
import app.journey.nav.picker.FilePicker
import app.journey.nav.picker.GalleryMockPicker
import app.journey.nav.picker.ImagePicker
import com.jaltezo.common.events.PopUpEvent
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger

/**
 * This fragment is used to launch image picker.
 * A mock gallery picker is launched under a test harness or when the testing classes are present,
 * otherwise the regular image picker is launched.
 */
class FilePickerFragment : DialogFragment() {
    private var startTime: Long = 0L

    val viewModel: JourneyViewModel by activityViewModels()

    val sharedViewModel: SelfieCaptureViewModel by viewModels {
        SelfieCaptureViewModel.Factory(requireActivity().application, viewModel)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Start of the interval that logElapsedTime reports, so it must be set before the picker
        // launches.
        startTime = System.currentTimeMillis()
        viewModel.pendingAction.value = true
        viewModel.captureEnabled.value = true
        val filePicker: FilePicker
        // The user test harness check exists only from API 29 (Q), so older versions fall back to
        // the general test harness check.
        filePicker = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (testingClassExists() || ActivityManager.isRunningInUserTestHarness()) GalleryMockPicker() else ImagePicker()
        } else {
            if (testingClassExists() || ActivityManager.isRunningInTestHarness()) GalleryMockPicker() else ImagePicker()
        }
        filePicker.attachHostFragment(this)
            .setMimeTypes(
                arrayOf(
                    "image/jpeg",
                    "image/png",
                    "image/exif",
                    "image/heic",
                    "image/heif",
                    "image/jpg",
                    "image/bmp",
                )
            ).setFilePickedCallback(GalleryResultHandler(this))
            .launchPicker()
    }

    fun logElapsedTime() {
        val dimensions = viewModel.buildMetricDimensions(
            true,
        )
        JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
            "file_picker_screen_spent_time",
            dimensions,
            startTime
        )
    }

    private fun testingClassExists(): Boolean {
        try {
            // The presence of this class is the only signal; a ClassNotFoundException means the
            // normal picker path is taken.
            Class.forName("com.jaltezo.sdk.testing.ui.initiate.InitiateActivity")
            return true
        } catch (_: ClassNotFoundException) {

        }
        return false
    }

    fun resetMetadata() {
        with(viewModel.stepMetadata) {
            mediaSource = ""
            captureType = ""
        }
        logElapsedTime()
        // Capture is disabled before the pop-up event is posted, so observers of the navigation
        // event see it already off.
        viewModel.captureEnabled.value = false
        viewModel.navigationEvents.value = PopUpEvent()
    }

}
