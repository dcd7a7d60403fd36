/*
 * Runs ML Kit face detection on InputImage frames through a detector built with fixed options.
 * create builds the detector before calling the base create, process passes each image straight to
 * it and returns its Task, and release closes it after the base release. Calling process before
 * create throws because the detector is lateinit.
 */
package app.vision.processors

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.jaltezo.common.log.TraceLog
import java.io.IOException

class FaceProcessor : VisionProcessor<List<Face>>() {
    private lateinit var detector: FaceDetector

    /**
     * Classification gives per-face probabilities such as smiling, and contours are on while
     * landmarks are off. Fast mode favors speed, and 0.3 ignores faces whose head is narrower than
     * 30% of the image width.
     */
    private val options = FaceDetectorOptions.Builder()
        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .setMinFaceSize(0.3f)
        .build()

    override fun process(image: InputImage): Task<List<Face>> {
        return detector.process(image)
    }

    override fun create() {
        detector = FaceDetection.getClient(options)
        super.create()
    }

    override fun release() {
        super.release()
        try {
            // Closing after super.release keeps the base teardown first; a never-created detector
            // throws UninitializedPropertyAccessException, while IOException is only logged, not
            // rethrown.
            detector.close()
        } catch (e: UninitializedPropertyAccessException) {
            // create() was never called, so there is nothing to close
        } catch (e: IOException) {
            TraceLog(
                "FDProcessor",
                "Exception thrown while trying to close FD Processor! " + e.localizedMessage
            )
        }
    }
}
