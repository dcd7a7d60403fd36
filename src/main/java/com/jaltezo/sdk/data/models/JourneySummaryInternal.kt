/*
 * Gson-mapped journey status that also carries a polling period and per-step extracted fields and
 * recognition. Helpers read the step summaries: steps and finishStep derive from their
 * definitions, and the other helpers look up results, count concluded steps or check the required
 * ones. toJourneySummary converts it to the public JourneySummary. A null step list makes the
 * lookups return null, the count 0, and allStepsConcluded false.
 */
package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName
import com.jaltezo.sdk.data.models.Step.DocumentSide
import com.jaltezo.sdk.data.models.Step.ProcessingStep
import com.jaltezo.sdk.data.models.Step.StepType

data class JourneySummaryInternal(
    @SerializedName(value = "is_completed")
    val isCompleted: Boolean = false,

    @SerializedName(value = "journey_id")
    val journeyId: String = "",

    @SerializedName(value = "step_summaries")
    val stepSummaries: List<StepSummary>?,

    @SerializedName(value = "definition")
    val journeyDefinition: JourneyDefinition?,

    @SerializedName(value = "result")
    val journeyResult: JourneyResult?,

    @SerializedName(value = "polling_period_ms")
    val pollingDelay: Long?,
) {

    data class StepSummary(
        @SerializedName(value = "definition")
        val definition: ProcessingStep,

        @SerializedName(value = "result")
        val result: StepResult?,

        @SerializedName(value = "extracted_fields")
        val extractedFields: HashMap<String, FieldValue>?,

        @SerializedName(value = "recognition")
        val recognition: DocumentRecognition?,
    )


    /**
     * Returns null when stepSummaries is null, and otherwise keeps the summaries' order.
     */
    val steps: List<ProcessingStep>? get() {
        return stepSummaries?.map { summary -> summary.definition }
    }

    /**
     * Takes the first Finish step in list order. Returns null when there is none or the list is
     * absent.
     */
    val finishStep: ProcessingStep? get() {
        return steps?.firstOrNull { it.stepType == StepType.Finish }
    }

    /**
     * When several summaries share the id, only the first is used. Returns null if none matches or
     * that step has no result yet.
     */
    fun getResultByStepId(stepId: Int): StepResult? {
        return stepSummaries?.firstOrNull {
            (it.definition.stepId == stepId)
        }?.result
    }

    fun getStepsConcludedCount(): Int {
        // A missing result counts as not concluded.
        return stepSummaries?.filter { summary -> summary.result?.isConcluded == true }?.count() ?: 0
    }

    fun allStepsConcluded(): Boolean {
        if (stepSummaries == null) return false
        // Only Selfie steps and front-side document steps are checked. For example, with [Selfie
        // concluded, Front pending, Back pending], the Front step makes the result false.
        val processingSteps =
            stepSummaries.filter { summary -> (summary.definition.stepType != StepType.Finish) && (summary.definition.stepType == StepType.Selfie || summary.definition.documentSide == DocumentSide.Front) }
        // An empty filtered list yields true, such as when all steps are back-side.
        if (processingSteps.isNotEmpty()) {
            for (summary in processingSteps) {
                if (summary.result?.isConcluded != true) {
                    return false
                }
            }
        }
        return true
    }

    fun toJourneySummary(): JourneySummary {
        val convertedModel = JourneySummary(
            isCompleted = this.isCompleted,
            journeyId = this.journeyId,
            stepSummaries = ArrayList(),
            journeyDefinition = this.journeyDefinition,
            journeyResult = this.journeyResult,
        )

        // The result object is shared with this model, so setting recognition also changes it
        // here. A null recognition overwrites the existing one.
        stepSummaries?.forEach { item ->
            item.result?.recognition = item.recognition
            // The list was just created, so each summary with its step id is appended.
            convertedModel.stepSummaries?.add(
                JourneySummary.StepSummary(
                    definition = JourneySummary.StepDefinition(stepId = item.definition.stepId),
                    result = item.result,
                )
            )
        }
        return convertedModel
    }
}
