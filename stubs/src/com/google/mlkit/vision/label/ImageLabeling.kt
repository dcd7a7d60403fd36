// Stand-in for ML Kit custom image labelling (not served; runs no TensorFlow Lite model): rates the SDK's document
// quality classes from simple image measures.
package com.google.mlkit.vision.label

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.detect
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions
import java.io.Closeable

object ImageLabeling {
    fun getClient(options: CustomImageLabelerOptions) = ImageLabeler(options)
}

class ImageLabel(val index: Int, val confidence: Float)

/**
 * The classes of the document quality model, by index, from the image's luma (mean m):
 * 1 Blur = 1 - variance of the Laplacian / 500; 2 Glare = 5x the share of pixels at 250 or more;
 * 3 Low Brightness = (80 - m) / 80; 4 Over Exposure = (m - 200) / 55; 5 NonID = 1 - 50x the share of
 * pixels with a luma step over 20 (a document has text and edges); 0 Good = 1 - the highest of these.
 * Each is kept in 0..1; the labels come best first, at most maxResultCount.
 */
class ImageLabeler internal constructor(private val options: CustomImageLabelerOptions) : Closeable {

    fun process(image: InputImage): Task<List<ImageLabel>> = detect {
        val w = image.width
        val h = image.height
        var sum = 0L
        var glare = 0
        var structure = 0
        var lapSum = 0.0
        var lapSquareSum = 0.0
        for (y in 0 until h) for (x in 0 until w) {
            val l = image.luma(x, y)
            sum += l
            if (l >= 250) glare++
            if (x + 1 < w && Math.abs(image.luma(x + 1, y) - l) > 20 || y + 1 < h && Math.abs(image.luma(x, y + 1) - l) > 20) structure++
            if (x in 1 until w - 1 && y in 1 until h - 1) {
                val d = image.luma(x - 1, y) + image.luma(x + 1, y) + image.luma(x, y - 1) + image.luma(x, y + 1) - 4.0 * l
                lapSum += d
                lapSquareSum += d * d
            }
        }
        val n = (w * h).toFloat()
        val inner = maxOf(1, (w - 2) * (h - 2))
        val mean = sum / n
        val defects = listOf(
            1f - ((lapSquareSum / inner - (lapSum / inner) * (lapSum / inner)) / 500).toFloat(),
            5f * glare / n,
            (80f - mean) / 80f,
            (mean - 200f) / 55f,
            1f - 50f * structure / n
        ).map { it.coerceIn(0f, 1f) }
        (listOf(1f - defects.max()) + defects)
            .mapIndexed { index, confidence -> ImageLabel(index, confidence) }
            .sortedByDescending { it.confidence }
            .take(options.maxResultCount)
    }

    /**
     * Closing frees nothing here; ML Kit's labeler releases its loaded model on close.
     */
    override fun close() {}
}
