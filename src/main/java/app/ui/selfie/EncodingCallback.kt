package app.ui.selfie

import com.jaltezo.common.transcoder.encoder.Encoder
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Callback for the Encoder to notify on processing results.
 */
class EncodingCallback(private val viewModel: SelfieCaptureViewModel) : Encoder.EncodingListener {

    /**
     * Called when the encoding of the recording files fails.
     */
    override fun onEncodeFailed(exception: Throwable) {
        // A failed encode is only logged; the journey is not told.
        JalteZoSDKMetricLogger.logExceptionEvent("general_exception", exception, null, "AF_AAB_02")
    }

    /**
     * Called when the encoding has been completed successfully.
     */
    override fun onEncodeFinished() {
        // compressRecording runs on the main dispatcher; its exceptions are logged with code
        // AF_AAB_01 instead of being rethrown.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                viewModel.journeyViewModel.compressRecording()
            } catch (e: Exception) {
                JalteZoSDKMetricLogger.logExceptionEvent("general_exception", e, null, "AF_AAB_01")
            }

        }
    }
}
