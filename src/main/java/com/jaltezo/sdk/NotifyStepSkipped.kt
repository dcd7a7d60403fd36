package com.jaltezo.sdk

suspend fun notifyStepSkipped(stepId: String) {
    // Does nothing when no step callback is registered.
    JalteZo.stepCallback?.onStepSkipped(stepId)
}
