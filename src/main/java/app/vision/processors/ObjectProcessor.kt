/*
 * Detects objects in camera frames with ML Kit's default object detector. create builds the
 * detector before the base create, process hands each image to it, and release closes it after the
 * base release, logging any IOException.
 */
package app.vision.processors

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.objects.DetectedObject
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.ObjectDetector
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import com.jaltezo.common.log.TraceLog
import java.io.IOException

class ObjectProcessor : VisionProcessor<List<DetectedObject>>() {
    private lateinit var detector: ObjectDetector
    /**
     * Stream mode is meant for consecutive frames and assigns tracking IDs across them, and
     * multiple-object mode returns more than the single most prominent object.
     */
    private val options =
        ObjectDetectorOptions.Builder()
            .setDetectorMode(ObjectDetectorOptions.STREAM_MODE)
            .enableMultipleObjects()
            .build()

    override fun process(image: InputImage): Task<List<DetectedObject>> {
        return detector.process(image)
    }

    override fun create() {
        detector = ObjectDetection.getClient(options)
        super.create()
    }

    override fun release() {
        super.release()
        try {
            // Throws UninitializedPropertyAccessException, caught here, when create never ran.
            detector.close()
        } catch (e: UninitializedPropertyAccessException) {
            // create() was never called, so there is nothing to close
        } catch (e: IOException) {
            TraceLog(
                "ODProcessor",
                "Exception thrown while trying to close OD Processor! " + e.localizedMessage
            )
        }
    }
}
