package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName

/**
 * Response of the start journey call; only `journey_summary` is read from it.
 */
data class StartJourneyResponse (
    @SerializedName("journey_summary")
    val journeySummary: JourneySummaryInternal
)
