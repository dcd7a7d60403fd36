package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName

/**
 * Journey-wide settings of a summary. Every field has a default, so Gson keeps them when absent.
 */
data class JourneyDefinition(
    @SerializedName("total_steps") val totalSteps: Int = 0,
    @SerializedName("workflow_mode") val workflowMode: WorkflowMode? = null
)
