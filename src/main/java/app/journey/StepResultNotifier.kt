/*
 * Serves as a (Boolean) -> Unit completion callback that acts only in dynamic journeys and ignores
 * its argument. It reports the front and back bitmaps to the step callback, then reports a
 * submitted, concluded StepResult built from the extracted fields, and finally emits a journey
 * exit event.
 */
package app.journey

import android.graphics.Bitmap
import app.journey.nav.JourneyExitEvent
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.FieldValue
import com.jaltezo.sdk.data.models.NFCResult
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepResult
import com.jaltezo.sdk.data.models.StepStatus

class StepResultNotifier(private val viewModel: JourneyViewModel, private val step: Step.ProcessingStep, private val bitmap: Bitmap?, private val backBitmap: Bitmap?, private val extractedFields: HashMap<String, String>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (viewModel.isDynamicJourney()) {
            val captureCallback = JalteZo.stepCallback
            if (captureCallback != null) {
                captureCallback.onStepCaptured(step.stepId.toString(), bitmap, backBitmap)
            }
            // This reads the same JalteZo.stepCallback again, so onStepCaptured always comes
            // before onStepResult on that callback.
            val resultCallback = JalteZo.stepCallback
            if (resultCallback != null) {
                // Only fields that have a value are reported
                val fields = HashMap<String, FieldValue>()
                for (key in extractedFields.keys) {
                    if (extractedFields[key] != null) {
                        // For example, {"a": "1"} becomes {"a": FieldValue("1")}.
                        fields[key] = FieldValue(extractedFields[key].toString())
                    }
                }
                resultCallback.onStepResult(step.stepId.toString(), StepResult(
                    NFCResult(bitmap, fields),
                    null,
                    status = StepStatus.SUBMITTED, isConcluded = true
                ))
            }
            // The exit event is sent even when no step callback is registered.
            viewModel.navigationEvents.value = JourneyExitEvent()
        }
    }
}
