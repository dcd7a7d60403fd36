/*
 * Starts an NFC document scan when the fragment is created and records how each scan result ends.
 * onCreate marks the screen start, shows a loading indicator and passes the scanner a callback
 * holding this fragment. handleNfcResult then flags a cancel on the shared view model and logs
 * elapsed time under a metric picked by chipReadStarted.
 */
package com.jaltezo.sdk.journey.steps.document.nfc

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.journey.JourneyViewModel
import app.nfc.scan.NfcScanCallback
import com.jaltezo.common.JalteZoSDKUtils
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.nfc.JalteZoSDKNFCHelper
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger

class JalteZoSDKScanDocumentFromNFCFragment : Fragment() {

    companion object {
        fun handleNfcResult(
            fragment: JalteZoSDKScanDocumentFromNFCFragment,
            result: ProcessResult
        ) {
            // Every result sets the cancel request and the user_step_cancel type on the shared
            // view model, even SUCCESS.
            fragment.viewModel.cancelRequested.value = true
            fragment.viewModel.cancelType.value = "user_step_cancel"
            fragment.logSpentTime(
                if (fragment.chipReadStarted) {
                    "nfc_chip_read_spent_time"
                } else {
                    "nfc_document_capture_spent_time"
                },
                result
            )
            // The flag is reset only after logging, so the next result logs the capture metric
            // unless chip reading is marked as started again.
            fragment.chipReadStarted = false
        }
    }

    /**
     * This view model is scoped to the activity, so the cancel flags and metric state are shared
     * beyond this fragment.
     */
    val viewModel by activityViewModels<JourneyViewModel>()

    /**
     * Whether the chip read has started. Selects which spent-time metric
     * [handleNfcResult] logs.
     */
    var chipReadStarted: Boolean = false

    fun logSpentTime(eventName: String, result: ProcessResult) {
        // Dimensions come from the view model, built with false, plus a process_result entry
        // holding the result's meta, e.g. "timeout" for TIMEOUT.
        val dimensions = viewModel.buildMetricDimensions(false).apply {
            add(com.jaltezo.common.metrics.Dimension("process_result", result.meta))
        }
        JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(eventName, dimensions)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.markScreenStart()

        // Checked by class name so a missing nfc dependency fails with this message before
        // JalteZoSDKNFCHelper is called.
        if (!JalteZoSDKUtils.doesClassExists("com.jaltezo.nfc.JalteZoSDKNFCHelper"))
            throw Exception("Please add com.jaltezo:nfc:<version> dependency")

        viewModel.showProgressIndicator(requireContext().getWhiteLabelString(R.string.loader_message_loading))
        JalteZoSDKNFCHelper.scanNFCDocument(
            requireContext(),
            NfcScanCallback(this)
        )
    }

    enum class ProcessResult(val meta: String) {
        SUCCESS("success"),

        ERROR("error"),

        USER_CANCELLED("user_cancelled"),

        TIMEOUT("timeout")
    }
}
