package com.jaltezo.sdk

private suspend fun NotifyStepSkipped(stepId: String) {
    // Does nothing when no step callback is registered.
    JalteZo.stepCallback?.onStepSkipped(stepId)
}
