package com.jaltezo.sdk.data.models

/**
 * The journey the host app started or resumed. The id is cleared when the SDK unloads.
 */
data class JourneyInfo(var journeyId: String)
