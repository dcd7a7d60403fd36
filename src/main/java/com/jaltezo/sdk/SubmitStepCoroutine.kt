/*
 * Hands one step's identifier and raw bytes to JourneyStepProcessor for submission.
 */
package com.jaltezo.sdk

import app.journey.api.JourneyStepProcessor

class SubmitStepCoroutine (private val stepId: String,
    private val data: ByteArray){
    suspend operator fun invoke() {
        JourneyStepProcessor().submitStep(stepId, data)
    }
}
