/*
 * Serves as a (Boolean) -> Unit completion callback. In dynamic journeys it gives the step
 * callback the results of copyBitmap on the document bitmap and the view model's bitmap, and then
 * it recycles the document image and the view model bitmap.
 */
package app.journey

import android.graphics.Bitmap
import app.adapter.listener.copyBitmap
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepDocument

class StepCaptureNotifier(private val viewModel: JourneyViewModel, private val step: Step.ProcessingStep, private val document: StepDocument) : (Boolean) -> Unit {
    /**
     * The Boolean argument is ignored.
     */
    override fun invoke(it: Boolean) {
        if (viewModel.isDynamicJourney()) {
            val stepCallback = JalteZo.stepCallback
            if (stepCallback != null) {
                val stepId = step.stepId.toString()
                val bitmap = document.bitmap

                val mutableBitmap: Bitmap? = bitmap?.copyBitmap()


                val bitmapFromViewModel = viewModel.bitmap.value

                // The view model bitmap is recycled below, so the value from copyBitmap is what
                // the callback receives.
                val mutableBitmapFromViewModel: Bitmap? = bitmapFromViewModel?.copyBitmap()

                stepCallback.onStepCaptured(stepId, mutableBitmap, mutableBitmapFromViewModel)
            }
        }
        // Recycling happens for every journey type, not only dynamic ones.
        val selfie = document.image
        selfie?.recycle()
        viewModel.bitmap.value?.recycle()
    }
}
