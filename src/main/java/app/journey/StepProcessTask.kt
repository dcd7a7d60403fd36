/*
 * Runs the upload of this processing step's recording through the view model as a suspendable
 * task.
 */
package app.journey

import com.jaltezo.sdk.data.models.Step

internal class StepProcessTask(
    private val viewModel: JourneyViewModel,
    private val step: Step.ProcessingStep){
    suspend fun run(){
        viewModel.uploadStepRecording(step)
    }
}
