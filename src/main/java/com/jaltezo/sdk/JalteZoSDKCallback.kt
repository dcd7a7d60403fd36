package com.jaltezo.sdk

import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JourneyInfo

interface JalteZoSDKCallback {
    /**
     * Called after a new journey is started, when the journey mode is not AUTO.
     */
    fun onJourneyStarted(journeyInfo: JourneyInfo)
    /**
     * Unexpected exceptions during start or resume arrive here with error code 44.
     */
    fun onError(error: JalteZoSDKError)

    /**
     * Invoked when the journey is resumed.
     */
    fun onJourneyResumed(journeyInfo: JourneyInfo)

    /**
     * Invoked when the journey is completed.
     */
    fun onJourneyCompleted(journeyInfo: JourneyInfo, isSucceeded: Boolean)

    /**
     * Invoked when the journey is cancelled.
     */
    fun onJourneyCancelled(journeyInfo: JourneyInfo?)
}
