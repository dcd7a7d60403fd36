package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName

/**
 * Journey-wide result of a summary. Every field has a default, so Gson keeps them when absent.
 */
data class JourneyResult(
    @SerializedName("allow_finish") val allowFinish: Boolean = false,
    @SerializedName("allow_continue_later") val allowContinueLater: Boolean = false,
    @SerializedName("completed_steps") val completedSteps: Int = 0
)
