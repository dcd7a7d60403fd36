/*
 * Uploads a captured face image for one journey step and reports the outcome through JalteZo's
 * global callbacks. submitStep finds the step in JalteZo.journeySteps by numeric id, builds client
 * manual-capture metadata, and awaits the inherited uploadStepMedia. Only after the upload does it
 * record the step as last processed and invoke processCompletedCallback.
 */
package app.journey.api

import com.jaltezo.common.JalteZoSDKUtils
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.MetaData
import com.jaltezo.sdk.data.models.StepMetadata

class JourneyStepProcessor: JourneyRemoteRepository() {
    suspend fun submitStep(currentStepId: String, faceImage: ByteArray) {
        val steps = JalteZo.journeySteps

        // toIntOrNull gives null for a non-numeric id, so nothing matches. For example, "7"
        // matches stepId 7, but "step7" matches nothing. A null journeySteps also reaches onError.
        val currentStep = steps?.find { step -> currentStepId.toIntOrNull()?.equals(step.stepId) == true }
                ?: kotlin.run {
                    JalteZo.journeyCallback?.onError(JalteZoSDKError(11, "Step id is invalid"))
                    return
                }

        try {
            val timestamp = System.currentTimeMillis()

            val startedAt = System.currentTimeMillis()

            val mediaSource = MetaData.MEDIA_SOURCE_CLIENT.meta
            val captureType = MetaData.CAPTURE_TYPE_MANUAL.meta

            val metadata = StepMetadata(timestamp, startedAt, captureType, mediaSource)

            // If stepType is null, the !! throws inside the try, and the error is reported as
            // INTERNAL_ERROR.
            uploadStepMedia(
                currentStep.stepId,
                currentStep.stepType!!,
                faceImage,
                null,
                null,
                metadata.toMapString(),
                "2",
                JalteZoSDKUtils.getUTCTimestamp()
            )
            // This runs only if the upload returned without throwing. Failures skip it and go to
            // the catches, so a failed step is never marked processed.
            JalteZo.lastProcessedStepId = currentStep.stepId.toString()
            // A confirmStep made while the upload ran is carried out now.
            JalteZo.processCompletedCallback?.invoke(currentStep)
        }
        catch (ignored: InterruptedException) {
            // Interrupted: leave without reporting an error
        }
        catch (e: Exception) {
            JalteZo.journeyCallback?.onError(JalteZoSDKError(JalteZoErrorCode.INTERNAL_ERROR, e.message))
        }
    }

}
