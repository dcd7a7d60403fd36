/*
 * A callback run after a step image is handled. For a dynamic journey it passes the copyBitmap
 * results of the step bitmap and of the journey bitmap to the SDK's step callback. It then
 * recycles both originals, whatever the journey type.
 */
package app.journey

import android.graphics.Bitmap
import app.adapter.listener.copyBitmap
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.Step

internal class StepBitmapCaptureNotifier(
    private val viewModel: JourneyViewModel,
    private val step: Step.ProcessingStep, private val bitmap: Bitmap
) : (Boolean) -> Unit {
    override operator fun invoke(result: Boolean) {
        // Step callbacks fire only for dynamic journeys.
        if (viewModel.isDynamicJourney()) {
            // Both bitmaps are recycled right after this call, so the callback must not hold on to
            // the originals.
            JalteZo.stepCallback?.onStepCaptured(step.stepId.toString(),
                bitmap.copyBitmap(), viewModel.bitmap.value?.copyBitmap()
            )
        }
        // Clean up bitmaps
        bitmap.recycle()
        viewModel.bitmap.value?.recycle()
    }
}
