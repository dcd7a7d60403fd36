/*
 * Action run on a processing step: it clears processCompletedCallback, then confirms the step
 * whose id it was built with.
 */
package com.jaltezo.sdk

import com.jaltezo.sdk.data.models.Step

internal class ConfirmStepAction(private val stepId: String) : (Step.ProcessingStep) -> Unit {
    override fun invoke(step: Step.ProcessingStep) {
        JalteZo.processCompletedCallback = null
        JalteZo.confirmStepInternal(stepId)
    }
}
