/*
 * Handles each polled journey summary by comparing it with the stored one in
 * JalteZo.journeySummary. Newly submitted step results are recorded in JalteZo.stepResults and
 * sent to the step callback. When a dynamic journey completes, the callback marks polling as
 * inactive, reports success and unloads the SDK. The first summary received has nothing to compare
 * against, so it is only stored.
 */
package app.journey

import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.JourneySummaryInternal
import com.jaltezo.sdk.data.models.StepStatus

internal class SummaryUpdateCallback(
    private val viewModel: JourneyViewModel): (JourneySummaryInternal) -> Unit {
    override operator fun invoke(journeySummary: JourneySummaryInternal) {
        val previousSummary = JalteZo.journeySummary.value
        val currentSummary = journeySummary

        previousSummary?.let { previous ->
            currentSummary.stepSummaries!!.forEach { step ->
                val currentStepResult = currentSummary.getResultByStepId(step.definition.stepId)
                val previousStepResult = previous.getResultByStepId(step.definition.stepId)

                // A result is reported only if it exists, differs from the previous summary's
                // result for the same step, and is SUBMITTED. For example, a result that was
                // already SUBMITTED and is equal in both summaries is skipped.
                if (currentStepResult != null && currentStepResult != previousStepResult &&
                    currentStepResult.status == StepStatus.SUBMITTED) {
                    if (step.definition.nfcConfig?.performNFC != true) {
                        // For NFC-enabled steps, skip onStepResult
                        if (JalteZo.stepResults[currentStepResult.attemptId] != currentStepResult) {
                            // Update step result in SDK.
                            currentStepResult.attemptId?.let { key ->
                                JalteZo.stepResults[key] = currentStepResult
                            }
                            //Notify for step result.
                            JalteZo.stepCallback?.onStepResult(
                                stepId = step.definition.stepId.toString(),
                                stepResult = currentStepResult.copy().apply {
                                    recognition = step.recognition
                                    extractedFields = step.extractedFields
                                }
                            )

                        }
                    }
                }
            }

            // Completion is handled only when a previous summary existed, because this check sits
            // inside the let block.
            if (currentSummary.isCompleted) {
                if (viewModel.isDynamicJourney()) {
                    // The polling flag is cleared only when this view model holds a poller.
                    if(viewModel.summaryPoller != null) {
                        TraceLog(
                            "JalteZoSDKPoller", "Polling closed"
                        )
                        JalteZo.isPollingActive = false
                    }
                    JalteZo.journeyCallback?.onJourneyCompleted(journeyInfo = JalteZo.journeyInfo, isSucceeded = true)
                    JalteZo.unloadSDK()
                }
            }
        }
        // The summary is stored after the comparison, so the next update is compared against this
        // one.
        JalteZo.journeySummary.value = currentSummary
    }
}
