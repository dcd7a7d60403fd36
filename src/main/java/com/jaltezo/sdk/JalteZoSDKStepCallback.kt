package com.jaltezo.sdk

import android.graphics.Bitmap
import com.jaltezo.sdk.data.models.StepResult

interface JalteZoSDKStepCallback {
    /**
     * Receives both the full captured image and its cropped version for the same step; file
     * uploads pass null for both.
     */
    fun onStepCaptured(stepId: String, bitmap: Bitmap?, croppedBitmap: Bitmap?)
    /**
     * Carries the outcome of a step, keyed by the same stepId used in the other step callbacks.
     */
    fun onStepResult(stepId: String, stepResult: StepResult)

    /**
     * Invoked when a step is completed.
     *
     * @param stepId The unique identifier of the completed step.
     */
    fun onStepConfirmed(stepId: String)

    /**
     * Invoked when a step is skipped.
     *
     * @param stepId The unique identifier of the skipped step.
     */
    fun onStepSkipped(stepId: String)

    /**
     * Invoked when a step is cancelled.
     *
     * @param stepId The unique identifier of the canceled step.
     */
    fun onStepCancelled(stepId: String)
}
