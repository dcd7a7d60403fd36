// Stand-in for ML Kit's InputImage (vision-common): the frame a detector gets, read as luma in upright coordinates.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.nio.ByteBuffer

class InputImage private constructor(
    private val rawWidth: Int,
    private val rawHeight: Int,
    private val rotation: Int,
    private val rawLuma: (Int, Int) -> Int
) {
    // The image turned clockwise by its rotation, as ML Kit reports results
    internal val width get() = if (rotation % 180 == 0) rawWidth else rawHeight
    internal val height get() = if (rotation % 180 == 0) rawHeight else rawWidth

    internal fun luma(x: Int, y: Int): Int = when (rotation) {
        90 -> rawLuma(y, rawHeight - 1 - x)
        180 -> rawLuma(rawWidth - 1 - x, rawHeight - 1 - y)
        270 -> rawLuma(rawWidth - 1 - y, x)
        else -> rawLuma(x, y)
    }

    companion object {
        const val IMAGE_FORMAT_NV21 = ImageFormat.NV21

        fun fromByteBuffer(buffer: ByteBuffer, width: Int, height: Int, rotationDegrees: Int, format: Int) =
            nv21(width, height, rotationDegrees, format) { i -> buffer.get(i) }

        fun fromByteArray(bytes: ByteArray, width: Int, height: Int, rotationDegrees: Int, format: Int) =
            nv21(width, height, rotationDegrees, format) { i -> bytes[i] }

        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val w = bitmap.width
            val pixels = IntArray(w * bitmap.height)
            bitmap.getPixels(pixels, 0, w, 0, 0, w, bitmap.height)
            return InputImage(w, bitmap.height, checkRotation(rotationDegrees)) { x, y ->
                val c = pixels[y * w + x]
                (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
            }
        }

        // NV21 starts with the full-size Y (luma) plane
        private fun nv21(width: Int, height: Int, rotation: Int, format: Int, byteAt: (Int) -> Byte): InputImage {
            // Only NV21 gets past here; ML Kit's InputImage also takes YV12 byte buffers and byte
            // arrays.
            require(format == IMAGE_FORMAT_NV21) { "Unsupported image format $format" }
            return InputImage(width, height, checkRotation(rotation)) { x, y -> byteAt(y * width + x).toInt() and 0xFF }
        }

        private fun checkRotation(r: Int) = r.also { require(it in listOf(0, 90, 180, 270)) { "Invalid rotation $it" } }
    }
}

/** Runs a detector's work and hands its result (or failure) over as a completed Task. */
internal fun <T> detect(work: () -> T): Task<T> =
    try {
        // The work runs at once on the calling thread, so the Task is already complete when
        // returned; ML Kit's detectors complete their Tasks later, off the calling thread.
        Tasks.forResult(work())
    } catch (e: Exception) {
        Tasks.forException(e)
    }

/** Sampling step that keeps about 320 samples along the image's longer side. */
internal fun InputImage.step() = maxOf(1, maxOf(width, height) / 320)

/** Mean luma of the image's border, taken as its background. */
internal fun InputImage.background(): Double {
    val s = step()
    return ((0 until width step s).flatMap { listOf(luma(it, 0), luma(it, height - 1)) } +
            (0 until height step s).flatMap { listOf(luma(0, it), luma(width - 1, it)) }).average()
}

internal fun InputImage.differs(x: Int, y: Int, background: Double) = Math.abs(luma(x, y) - background) > 40

/**
 * Box around what differs from the background by more than 40 in luma, counting rows and columns with
 * at least 3 such samples; null when nothing stands out.
 */
internal fun InputImage.foreground(background: Double = background()): Rect? {
    val s = step()
    val cols = IntArray(width)
    val rows = IntArray(height)
    for (y in 0 until height step s) for (x in 0 until width step s) {
        if (differs(x, y, background)) {
            cols[x]++
            rows[y]++
        }
    }
    val left = cols.indexOfFirst { it >= 3 }
    val top = rows.indexOfFirst { it >= 3 }
    if (left < 0 || top < 0) return null
    return Rect(left, top, minOf(width, cols.indexOfLast { it >= 3 } + s), minOf(height, rows.indexOfLast { it >= 3 } + s))
}
