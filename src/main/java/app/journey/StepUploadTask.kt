/*
 * Uploads one processing step's media. The optional overlay bitmap is JPEG-encoded and the
 * metadata map is turned into JSON. The repository then receives both, along with the raw image
 * bytes and the view model's step metadata.
 */
package app.journey

import android.graphics.Bitmap
import com.google.gson.Gson
import com.jaltezo.sdk.data.models.Step
import java.io.ByteArrayOutputStream

internal class StepUploadTask(
    private val viewModel: JourneyViewModel,
    private val step: Step.ProcessingStep,
    private val imageBytes: ByteArray?,
    private val bitmap: Bitmap?,
    private val metadata: HashMap<String,String>,
    private val timestampMillis: Long){
   suspend fun run(): Any {
       // A null bitmap gives null overlay bytes rather than an empty array.
       val overlayBytes = bitmap?.let {
           val stream = ByteArrayOutputStream()
           // 90 is the JPEG quality on the 0–100 scale.
           it.compress(Bitmap.CompressFormat.JPEG, 90, stream)
           stream.toByteArray()
       }
       // Convert metadata to a JSON string using Gson
       val metadataJson = Gson().toJson(metadata)
       // The !! on stepType throws if the step has no type, and the capture timestamp is passed as
       // the attempt id.
       return viewModel.repository.uploadStepMedia(
           stepId = step.stepId,
           stepType = step.stepType!!,
           jpegImage = imageBytes, biometricImage = overlayBytes, metadataJson, viewModel.stepMetadata.toMapString(), accountId = "2", attemptId = timestampMillis

       )
   }
}
