/*
 * Gson-mapped model of a journey's status: completion flag, id, definition, result, and per-step
 * summaries that pair a step id with its optional result. Its step list is a mutable ArrayList,
 * which toJourneySummary fills after construction.
 */
package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName

data class JourneySummary(
    @SerializedName(value = "is_completed")
    val isCompleted: Boolean = false,

    @SerializedName(value = "journey_id")
    val journeyId: String = "",

    @SerializedName(value = "step_summaries")
    val stepSummaries: ArrayList<StepSummary>?,

    @SerializedName(value = "definition")
    val journeyDefinition: JourneyDefinition?,

    @SerializedName(value = "result")
    val journeyResult: JourneyResult?
) {

    data class StepDefinition(
        @SerializedName("step_id")
        val stepId: Int
    )

    /**
     * The definition holds only the step id copied from the internal step. The result stays null
     * when that step had no result.
     */
    data class StepSummary(
        @SerializedName(value = "definition")
        val definition: StepDefinition,

        @SerializedName(value = "result")
        val result: StepResult?,
    )
}
