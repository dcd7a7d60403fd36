/*
 * Moves a journey on after a step has been captured, but only when a current step and pending data
 * exist. It saves the captured image, starts a summary poll on the main thread and the step's
 * media upload in the background, and then runs AdvanceStepAction on the main thread.
 * UploadStepMediaTask reads pendingData and uploadDelay from the view model, so these must be set
 * before the upload starts. AdvanceStepAction chooses the next step, linking in or skipping a
 * back-side step, and then either exits the journey or calls processStep before invoking
 * onComplete.
 */
package app.journey

import android.graphics.Bitmap
import app.journey.nav.JourneyExitEvent
import com.jaltezo.common.JalteZoSDKFileStorageHelper
import com.jaltezo.common.JalteZoSDKUtils
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.UploadVideoStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProcessNextStep(private val viewModel: JourneyViewModel, private val bitmap: Bitmap?, private val extractedFields: HashMap<String, String>, private val videoOnly: Boolean, private val onComplete: ((Boolean) -> Unit)?) {
    suspend fun run() {
        val currentStep = viewModel.currentStep
        // Front-side and selfie steps record this time, and the upload task later passes it to
        // processUpload.
        if (currentStep?.isDocumentSideFront == true || currentStep?.isSelfieStep == true) {
            viewModel.uploadDelay = JalteZoSDKUtils.getUTCTimestamp()
        }
        // With no current step or no pending data, nothing runs and onComplete is never invoked.
        if (currentStep != null && viewModel.pendingData != null) {
            val imageresult = viewModel.bitmap.value
            if (imageresult != null) {
                // The file is named journeyId_stepId, so a step that is captured again overwrites
                // its earlier image.
                JalteZoSDKFileStorageHelper.saveImageToInternalStorage(
                    viewModel.getApplication(), "${JalteZo.journeyInfo.journeyId}_${currentStep.stepId}", imageresult
                )
            }
            // The poll runs on its own and run does not wait for it.
            GlobalScope.launch(Dispatchers.Main) { JourneySummaryPollTask(viewModel).run() }
            // The upload starts before the step advances; only the recorded case below waits for
            // it, so otherwise the next step may begin while the upload is still running.
            val deferred = GlobalScope.async {
                UploadStepMediaTask(viewModel, currentStep, bitmap, extractedFields, videoOnly).run()
            }
            // Recorded steps wait for the upload and stop if the video upload failed
            if (currentStep.recordCaptureSession == true
                    && viewModel.hasRecording(currentStep.stepId)) {
                deferred.await()
                if (viewModel.videoUploadStatus.value == UploadVideoStatus.Failed) {
                    // Returning here skips AdvanceStepAction, so onComplete is not called.
                    return
                }
            }
            TraceLog(viewModel.logTag, "processNextStep nextStepId ${currentStep.nextStepId}")
            withContext(Dispatchers.Main) {
                AdvanceStepAction(viewModel, currentStep, onComplete).run()
            }
        }
    }

    /**
     * Passes the pending bytes to processUpload together with uploadDelay. For steps that are
     * neither front side nor selfie, that is whatever timestamp was last recorded.
     */
    private class UploadStepMediaTask(private val viewModel: JourneyViewModel, private val step: Step.ProcessingStep, private val bitmap: Bitmap?, private val extractedFields: HashMap<String, String>, private val videoOnly: Boolean) {
        suspend fun run() {
            // An empty array is sent as null, the same as missing data.
            val byteArray: ByteArray? = if ((viewModel.pendingData?.size ?: 0) > 0) viewModel.pendingData else null
            val timestamp = viewModel.uploadDelay
            viewModel.processUpload(step, byteArray, timestamp, bitmap, extractedFields, videoOnly)
        }
    }

    /**
     * Stores the chosen following step in viewModel.previousStep, which here holds the step to be
     * processed next.
     */
    private class AdvanceStepAction(private val viewModel: JourneyViewModel, private val step: Step.ProcessingStep, private val onComplete: ((Boolean) -> Unit)?) {
        suspend fun run() {
            // This first pick is a candidate that is checked for being this step's back side.
            viewModel.previousStep = viewModel.getNextStep(step.stepId)
            if (viewModel.isBacksideStep(step, viewModel.previousStep)) {
                viewModel.previousStep?.selectedDocumentCategory = step.selectedDocumentCategory
                // This splices the back side into the chain: if front A pointed to C and B is its
                // back side, then A points to B and B points to C.
                if (step.nextStepId != null && !viewModel.shouldSkipBackside(step)) {
                    viewModel.previousStep?.nextStepId = step.nextStepId
                    step.nextStepId = viewModel.previousStep?.stepId
                }
            }
            // Dynamic journeys continue only to a back side; every other case exits the journey.
            if (viewModel.isDynamicJourney()) {
                if (viewModel.previousStep?.isDocumentSideBack == true) {
                    if (viewModel.shouldSkipBackside(step)) {
                        viewModel.sendSkippedStep(viewModel.previousStep!!)
                        viewModel.navigationEvents.value = JourneyExitEvent()
                    } else {
                        viewModel.processStep(viewModel.previousStep!!, true)
                    }
                } else {
                    viewModel.navigationEvents.value = JourneyExitEvent()
                }
            } else {
                // Without an explicit next id, the next step is looked up after this step, or
                // after the back side when that back side is skipped.
                if (step.nextStepId == null) {
                    val skipped = if (viewModel.shouldSkipBackside(step)) {
                        viewModel.sendSkippedStep(viewModel.previousStep!!)
                        viewModel.previousStep!!
                    } else {
                        step
                    }
                    val next = viewModel.getNextStep(skipped.stepId)
                    viewModel.previousStep = next
                } else {
                    if (viewModel.shouldSkipBackside(step)) {
                        viewModel.sendSkippedStep(viewModel.previousStep!!)
                    }
                    // The next id is converted to a string to look it up by id.
                    viewModel.previousStep = viewModel.findStepById(step.nextStepId.toString())
                }
                // A following step must exist at this point; the flag tells processStep whether
                // that step is a back side.
                viewModel.processStep(viewModel.previousStep!!, viewModel.previousStep?.isDocumentSideBack!!)
            }
            // Every branch of this action reaches this line unless an earlier call throws, and it
            // always reports true.
            onComplete?.invoke(true)
        }
    }
}
