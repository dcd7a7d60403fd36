/*
 * Forwards a skipped step id to the step callback, and nothing happens when no callback is set.
 */
package com.jaltezo.sdk

internal suspend fun notifyStepSkipped(stepId: String) {
    JalteZo.stepCallback?.onStepSkipped(stepId)
}
