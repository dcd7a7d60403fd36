package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName

/**
 * Response of the journey definition request: the steps of the journey template.
 */
data class JourneyDefinitionSchema(
    @SerializedName("steps") val steps: List<Step.ProcessingStep>? = null
)
