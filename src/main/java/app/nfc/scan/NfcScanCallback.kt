/*
 * Handles the callbacks of an NFC document reader for one scan fragment and moves the fragment and
 * its view model through the scan's phases. The phases run as setup, MRZ scan, chip read, and then
 * an end state of completion, cancel, timeout or error. The shared `chipReadStarted` flag is false
 * after setup, true once the MRZ scan ends, and false again after the chip read. `onError` uses
 * this flag to pick which metric to log. On completion, non-empty string fields become metadata,
 * and the submission mode chooses the upload bytes and image. The result is then handed to
 * `processImage` with a `StepResultNotifier`.
 */
package app.nfc.scan

import android.graphics.Bitmap
import app.journey.StepResultNotifier
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.common.log.Log
import com.jaltezo.nfc.NFCDocumentReaderCallback
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.MetaData
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.sdk.journey.steps.document.nfc.JalteZoSDKScanDocumentFromNFCFragment
import com.jaltezo.sdk.journey.steps.document.nfc.JalteZoSDKScanDocumentFromNFCFragment.ProcessResult
import java.io.ByteArrayOutputStream

class NfcScanCallback(val fragment: JalteZoSDKScanDocumentFromNFCFragment) : NFCDocumentReaderCallback{
    override fun onError(error: Exception?) {
        // The event name follows `chipReadStarted`: it is a chip-read failure once MRZ scanning
        // has finished and a capture failure otherwise. A null error is replaced by a generic
        // exception so the logger always gets one.
        JalteZoSDKMetricLogger.logExceptionEvent(
            if (fragment.chipReadStarted) "nfc_chip_read_exception" else "nfc_document_capture_exception",
            error ?: Exception("Unknown error in NFC"),
            fragment.viewModel.buildMetricDimensions(false),
            "AD_AAA_01"
        )
        // ERROR is reported before the dialog appears. Closing the dialog goes back only when the
        // host is a `JalteZoSDKJourneyActivity`.
        JalteZoSDKScanDocumentFromNFCFragment.handleNfcResult(fragment, ProcessResult.ERROR)
        fragment.requireContext().showInfoDialog("OnError", error?.message?:"Unknown error"){
            if (fragment.requireActivity() is JalteZoSDKJourneyActivity) {
                fragment.requireActivity().onBackPressed()
            }
        }
    }

    /**
     * Starts timing the MRZ phase and clears the flag, so an error from here counts as a capture
     * failure.
     */
    override fun onInitialized() {
        fragment.viewModel.hideProgressIndicator()
        fragment.viewModel.markScreenStart()
        fragment.chipReadStarted = false
    }

    override fun onMRZScanningCompleted() {
        // Logs the time since `onInitialized` as capture time, then restarts the timer so the chip
        // read is timed on its own.
        fragment.logSpentTime("nfc_document_capture_spent_time", ProcessResult.SUCCESS)
        fragment.chipReadStarted = true
        fragment.viewModel.markScreenStart()
    }

    override fun onScanningCompleted(extractedFields: HashMap<String, Any>) {
        fragment.logSpentTime("nfc_chip_read_spent_time", ProcessResult.SUCCESS)
        fragment.chipReadStarted = false
        // A missing key gives null, but a non-Bitmap value under one of these keys would throw
        // `ClassCastException`.
        val portrait=extractedFields["portrait"] as Bitmap?
        val documentImage=extractedFields["Document image"] as Bitmap?
        val metaData = HashMap<String,String>()
        // Only non-empty String values are kept. For example, {"A": bitmap, "B": "x", "C": ""}
        // gives {"B": "x"}.
        for (key in extractedFields.keys) {
            if(extractedFields[key] is String && extractedFields[key].toString().isNotEmpty()) {
                metaData[key] = extractedFields[key].toString()
            }
        }

        val viewModel = fragment.viewModel
        Log.recordMethod()
        // Fall back to the journey's current step when no step was stored yet
        val stepEvents = viewModel.stepEvents
        // Storing the fallback step fixes it for later completions, even if `currentStep` moves
        // on.
        val storedStep = stepEvents.processingStep
        val step = storedStep ?: viewModel.currentStep
        if (storedStep == null) {
            stepEvents.processingStep = viewModel.currentStep
        }
        if (viewModel.canProcessStep(step)) {
            viewModel.bitmap.value = documentImage
            viewModel.stepMetadata.captureType = null
            viewModel.stepMetadata.nfcVendor = "Regula"
            viewModel.stepMetadata.nfcSDKVersionNumber = "6.6.8234"
            viewModel.stepMetadata.mediaSource = MetaData.MEDIA_SOURCE_NFC.meta
            // Every other mode, including a missing config, leaves `pendingData` as an empty
            // array.
            val chipDataSubmission = step?.nfcConfig?.chipDataSubmission
            // Only this submission mode uploads the document image as JPEG bytes
            viewModel.pendingData = if (chipDataSubmission == Step.ChipDataSubmissionMode.ChipDataAndDocumentImage) {
                val stream = ByteArrayOutputStream()
                // With a null document image the stream stays empty, so `pendingData` is also an
                // empty array.
                documentImage?.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                stream.toByteArray()
            } else {
                ByteArray(0)
            }
            // Keeps at most the first five characters. When the field is absent, which also covers
            // an empty one dropped above, "N/A" is used.
            val mrzInitial = metaData["Machine Readable Zone"]?.take(5) ?: "N/A"
            var submissionFields = hashMapOf("MRZ Initial" to mrzInitial)
            // Three modes send the chip portrait, and any other mode or a null config sends no
            // image.
            val chipImage = when (step!!.nfcConfig?.chipDataSubmission) {
                Step.ChipDataSubmissionMode.ChipPhotoOnly,
                Step.ChipDataSubmissionMode.ChipDataNoDocumentImage,
                Step.ChipDataSubmissionMode.ChipDataAndDocumentImage -> portrait
                else -> null
            }
            // Modes that submit chip data send the extracted fields along with the MRZ initial
            when (step.nfcConfig?.chipDataSubmission) {
                Step.ChipDataSubmissionMode.ChipDataNoDocumentImage,
                Step.ChipDataSubmissionMode.ChipDataAndDocumentImage -> {
                    // `metaData` gains the "MRZ Initial" entry and becomes the submitted map, so
                    // `StepResultNotifier` sees that entry too. In other modes only "MRZ Initial"
                    // is submitted.
                    metaData.putAll(submissionFields)
                    submissionFields = metaData
                }
                else -> {}
            }
            viewModel.processImage(
                chipImage,
                submissionFields,
                callback = StepResultNotifier(viewModel, step, portrait, documentImage, metaData)
            )
        }
    }

    override fun onScanningCancelled() {
        // Reports the cancel first, then leaves the screen only inside a
        // `JalteZoSDKJourneyActivity`.
        JalteZoSDKScanDocumentFromNFCFragment.handleNfcResult(fragment, ProcessResult.USER_CANCELLED)
        if (fragment.requireActivity() is JalteZoSDKJourneyActivity) {
            fragment.requireActivity().onBackPressed()
        }
    }

    override fun onTimedOut() {
        // Follows the same path as a cancel, but reports TIMEOUT.
        JalteZoSDKScanDocumentFromNFCFragment.handleNfcResult(fragment, ProcessResult.TIMEOUT)
        if (fragment.requireActivity() is JalteZoSDKJourneyActivity) {
            fragment.requireActivity().onBackPressed()
        }
    }
}
