// Stand-in for ML Kit face detection (not served; its native detector can't run on the JVM): reads a face from luma.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.background
import com.google.mlkit.vision.common.detect
import com.google.mlkit.vision.common.differs
import com.google.mlkit.vision.common.foreground
import com.google.mlkit.vision.common.step
import java.io.Closeable

object FaceDetection {
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}

class FaceDetectorOptions private constructor(
    internal val classificationMode: Int,
    internal val contourMode: Int,
    internal val minFaceSize: Float
) {
    class Builder {
        private var classificationMode = 0
        private var contourMode = 0
        private var minFaceSize = 0.1f

        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }

        // Landmarks and speed don't change what this stand-in computes
        fun setLandmarkMode(mode: Int) = this
        fun setPerformanceMode(mode: Int) = this
        fun setContourMode(mode: Int) = apply { contourMode = mode }
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
        fun build() = FaceDetectorOptions(classificationMode, contourMode, minFaceSize)
    }

    companion object {
        const val CLASSIFICATION_MODE_ALL = 2
        const val LANDMARK_MODE_NONE = 1
        const val CONTOUR_MODE_ALL = 2
        const val PERFORMANCE_MODE_FAST = 1
    }
}

class FaceContour(val points: List<PointF>)

class Face(
    val boundingBox: Rect,
    val allContours: List<FaceContour>,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
    val smilingProbability: Float?
)

/**
 * The face is the region that differs from the background (at least minFaceSize of the image width).
 * Eyes and mouth are marks darker than the skin (the face's median luma) by more than 50:
 * an eye's open probability is 5x the dark share of its zone (rows 25-50 % of the face; the subject's
 * right eye in columns 15-45 %, the left in 55-85 %), capped at 1; the smiling probability is the share
 * of the mouth zone's columns (20-80 %, rows 65-90 %) that hold a dark mark, i.e. how wide the mouth is.
 */
class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {

    fun process(image: InputImage): Task<List<Face>> = detect {
        val background = image.background()
        val box = image.foreground(background)
        // At most one face comes back, taken from the single foreground box, whereas ML Kit
        // reports every face it finds in the image.
        if (box == null || box.width() < options.minFaceSize * image.width) emptyList()
        else listOf(read(image, box, background))
    }

    private fun read(image: InputImage, box: Rect, background: Double): Face {
        val s = image.step()
        val samples = (box.top until box.bottom step s).flatMap { y -> (box.left until box.right step s).map { x -> image.luma(x, y) } }
        val skin = samples.sorted()[samples.size / 2]
        fun zone(l: Float, t: Float, r: Float, b: Float) = Rect(
            box.left + (box.width() * l).toInt(), box.top + (box.height() * t).toInt(),
            box.left + (box.width() * r).toInt(), box.top + (box.height() * b).toInt()
        )
        fun dark(x: Int, y: Int) = image.luma(x, y) < skin - 50
        fun eye(z: Rect): Float {
            val marks = (z.top until z.bottom step s).flatMap { y -> (z.left until z.right step s).map { x -> dark(x, y) } }
            return if (marks.isEmpty()) 0f else minOf(1f, 5f * marks.count { it } / marks.size)
        }
        val mouth = zone(0.2f, 0.65f, 0.8f, 0.9f)
        val mouthCols = (mouth.left until mouth.right step s).map { x -> (mouth.top until mouth.bottom step s).any { y -> dark(x, y) } }
        val classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL
        return Face(
            box,
            if (options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL) listOf(outline(image, box, background)) else emptyList(),
            if (classify) eye(zone(0.55f, 0.25f, 0.85f, 0.5f)) else null,
            if (classify) eye(zone(0.15f, 0.25f, 0.45f, 0.5f)) else null,
            if (classify && mouthCols.isNotEmpty()) mouthCols.count { it }.toFloat() / mouthCols.size else null
        )
    }

    // Face outline: the first and last differing sample on 18 rows across the face, down the left, up the right
    private fun outline(image: InputImage, box: Rect, background: Double): FaceContour {
        val rows = (0 until 18).map { box.top + (it * 2 + 1) * box.height() / 36 }
        val sides = rows.mapNotNull { y ->
            val xs = (box.left until box.right).filter { x -> image.differs(x, y, background) }
            if (xs.isEmpty()) null else PointF(xs.first().toFloat(), y.toFloat()) to PointF(xs.last().toFloat(), y.toFloat())
        }
        return FaceContour(sides.map { it.first } + sides.reversed().map { it.second })
    }

    /**
     * Closing frees nothing here; ML Kit's face detector releases its native resources on close.
     */
    override fun close() {}
}
