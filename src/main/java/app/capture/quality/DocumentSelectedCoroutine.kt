/*
 * A suspend function object that puts a picked document's bytes into the current journey step,
 * then has DocumentViewModel confirm or upload it.
 */
package app.capture.quality

import app.journey.StepCaptureNotifier
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepDocument

/**
 * A file picked for the document step: its own bytes become the step's pending upload, so a PDF is
 * sent as it is.
 */
class DocumentSelectedCoroutine(private val viewModel: DocumentViewModel, private val data: StepDocument) {
    suspend operator fun invoke() {
        val journeyViewModel = viewModel.journeyViewModel
        // Without a current step nothing changes. Otherwise the state becomes Gallery rather than
        // the Camera state set in onBitmapCaptured, so the step state tells a picked file from a
        // camera capture.
        val currentStep = journeyViewModel.currentStep ?: return
        journeyViewModel.stepState.value = Step.StepState.Gallery
        journeyViewModel.pendingData = data.byteArray
        viewModel.confirmOrUpload(currentStep, StepCaptureNotifier(journeyViewModel, currentStep, data))
    }
}
