/*
 * Labels images with a custom model loaded from an app asset path, through an ML Kit image
 * labeler. The model and options are built when the object is constructed, but the labeler itself
 * exists only after create. process passes each image to it, and release closes it after the base
 * release.
 */
package app.vision.processors

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.LocalModel
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabel
import com.google.mlkit.vision.label.ImageLabeler
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions
import com.jaltezo.common.log.TraceLog
import java.io.IOException

class LabelProcessor(
    modelPath: String,
    classesNumber: Int
) : VisionProcessor<List<ImageLabel>>() {

    private lateinit var detector: ImageLabeler
    private val localModel: LocalModel = LocalModel.Builder()
        .setAssetFilePath(modelPath)
        .build()

    /**
     * Caps the labels returned per image, so classesNumber 5 yields at most five labels.
     */
    private val options: CustomImageLabelerOptions =
        CustomImageLabelerOptions.Builder(localModel)
            .setMaxResultCount(classesNumber)
            .build()

    override fun create() {
        detector = ImageLabeling.getClient(options)
        super.create()
    }

    override fun process(image: InputImage): Task<List<ImageLabel>> {
        return detector.process(image)
    }

    override fun release() {
        super.release()
        try {
            // A missing create is ignored here, and a failed close is logged rather than rethrown,
            // so release does not throw for either case.
            detector.close()
        } catch (e: UninitializedPropertyAccessException) {
            // create() was never called, so there is nothing to close
        } catch (e: IOException) {
            TraceLog(
                "ILProcessor",
                "Exception thrown while trying to close IL Processor! " + e.localizedMessage
            )
        }
    }
}
