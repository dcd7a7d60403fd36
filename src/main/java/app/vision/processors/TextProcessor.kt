/*
 * Recognizes Latin-script text in images with ML Kit's default recognizer options. create builds
 * the recognizer before the base create, process returns its Task, and release closes it
 * afterward.
 */
package app.vision.processors

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.jaltezo.common.log.TraceLog

class TextProcessor : VisionProcessor<Text>() {
    private lateinit var detector: TextRecognizer

    override fun process(image: InputImage): Task<Text> {
        return detector.process(image)
    }

    override fun create() {
        detector = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        super.create()
    }

    override fun release() {
        super.release()
        try {
            // Unlike the other processors, any Exception from close is caught and logged here, not
            // just IOException.
            detector.close()
        } catch (e: UninitializedPropertyAccessException) {
            // create() was never called, so there is nothing to close
        } catch (e: Exception) {
            TraceLog(
                "TRProcessor",
                "Exception thrown while trying to close TR Processor! " + e.localizedMessage
            )
        }
    }
}
