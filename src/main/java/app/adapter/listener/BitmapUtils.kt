/*
 * Bitmap helpers for the capture screens: copying, RGB to YUV conversion, rotating, cropping and
 * mirroring, padded cropping around a detected box, and turning a Rect into a list. The helpers
 * differ in who owns the receiver. bitmapToYuv always recycles its receiver, and
 * mirrorRotateBitmap recycles it whenever it returns a new bitmap. The other helpers leave the
 * receiver alive, so freeing it stays with the caller.
 */
package app.adapter.listener

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import kotlin.math.max
import kotlin.math.min

/**
 * StepBitmapCaptureNotifier calls this on the bitmaps it passes to the step callback, just before
 * it recycles them.
 */
fun Bitmap.copyBitmap(): Bitmap {
    return Bitmap.createBitmap(this)
}

/**
 * Output is width*height luma bytes followed by interleaved V,U byte pairs, sampled on even rows.
 * A 4x2 bitmap yields 12 bytes. The receiver is recycled and must not be used afterwards.
 */
fun Bitmap.bitmapToYuv(): ByteArray {
    val width = this.width
    val height = this.height
    val argb = IntArray(width * height)
    // getPixels fills argb row by row with packed ARGB ints, using the width as the row stride, so
    // index advances in the same order as the loops.
    this.getPixels(argb, 0, width, 0, 0, width, height)
    // One V,U pair per two columns of each even row, rounded up for an odd width or height.
    val yuv = ByteArray(width * height + (width + 1) / 2 * ((height + 1) / 2) * 2)
    // y walks the luma plane from 0, uvIndex walks the chroma pairs from width*height, right after
    // the luma plane, and index reads the pixel array.
    var y = 0
    var uvIndex = width * height
    var index = 0

    for (j in 0 until height) {
        for (i in 0 until width) {
            // The alpha byte is dropped, so transparency has no effect on the output.
            val R = argb[index] and 0xff0000 shr 16
            val G = argb[index] and 0xff00 shr 8
            val B = argb[index] and 0xff shr 0
            // Integer BT.601 limited-range coefficients: white (255,255,255) gives Y = 235.
            val Y = (66 * R + 129 * G + 25 * B + 128 shr 8) + 16
            // The shifts floor negative sums. Pure red gives U = ((-9690 + 128) shr 8) + 128 = -38
            // + 128 = 90 and V = ((28560 + 128) shr 8) + 128 = 112 + 128 = 240.
            val U = (-38 * R - 74 * G + 112 * B + 128 shr 8) + 128
            val V = (112 * R - 94 * G - 18 * B + 128 shr 8) + 128
            yuv[y++] = (if (Y < 0) 0 else (if (Y > 255) 255 else Y)).toByte()
            // Only the top-left pixel of each 2x2 block supplies chroma; the other three pixels
            // are not averaged in.
            if (j % 2 == 0 && i % 2 == 0) {
                // V is written before U, the interleaving that NV21 uses.
                yuv[uvIndex++] = (if (V < 0) 0 else (if (V > 255) 255 else V)).toByte()
                yuv[uvIndex++] = (if (U < 0) 0 else (if (U > 255) 255 else U)).toByte()
            }
            index++
        }
    }
    // This frees the caller's bitmap, not a copy.
    recycle()
    return yuv
}

/**
 * For 90 or 270 degrees the result has its width and height swapped. The receiver is not recycled,
 * so freeing the original after a rotation stays with the caller.
 */
fun Bitmap.rotateBitmap(degrees: Float): Bitmap {
    // Zero degrees returns the same instance, so callers must not recycle both results.
    if (degrees == 0f) {
        return this
    }
    val matrix = Matrix().apply { postRotate(degrees) }
    return Bitmap.createBitmap(
        this, // Source bitmap
        0, // X coordinate of the first pixel taken from source
        0, // Y coordinate of the first pixel taken from source
        this.width, // Width
        this.height, // Height
        matrix, // Rotate matrix
        true // Bitmap transformed
    )
}

/**
 * x and y are trimmed from both sides. For example, 100x80 with x=10, y=5 gives 80x70 starting at
 * (10,5). 2*x must stay below width and 2*y below height, or createBitmap throws.
 */
fun Bitmap.cropRotateBitmap(x: Int, y: Int, degrees: Float): Bitmap {
    // In the rotated branch the trimmed region is cut first and then rotated, so x and y always
    // refer to the unrotated image.
    return if (degrees == 0f) {
        Bitmap.createBitmap(
            this,
            x, y, this.width - 2 * x, this.height - 2 * y
        )
    } else {
        val matrix = Matrix().apply { postRotate(degrees) }
        Bitmap.createBitmap(
            this,
            x, y, this.width - 2 * x, this.height - 2 * y, matrix, true
        )
    }
}

/**
 * Whenever a new bitmap comes back, the receiver has been recycled, so the caller must use only
 * the returned value afterwards.
 */
fun Bitmap.mirrorRotateBitmap(rotation: Int, mirrorX: Boolean, mirrorY: Boolean): Bitmap {
    // Zero rotation without mirroring returns this instance unchanged.
    if (rotation == 0 && !mirrorX && !mirrorY) {
        return this
    }
    val matrix = Matrix().apply {
        postRotate(rotation.toFloat())
        // The scale is applied after rotation, so mirroring acts on the rotated image.
        postScale(if (mirrorX) -1f else 1f, if (mirrorY) -1f else 1f)
    }
    val rotatedBitmap = Bitmap.createBitmap(
        this, // Source bitmap
        0, // X coordinate of the first pixel taken from source
        0, // Y coordinate of the first pixel taken from source
        this.width, // Width
        this.height, // Height
        matrix, // Rotate matrix
        true // Bitmap transformed
    )
    // Only recycle if a new bitmap was created.
    if (rotatedBitmap != this) {
        this.recycle()
    }
    return rotatedBitmap
}

fun Bitmap.cropToBoundingBox(boundingBox: Rect, rotation: Float, multiplier: Float): Bitmap {
    // Padding is a fraction of the box size. A 100-wide box with multiplier 0.2 gains 20 px on
    // each side, clamped to the bitmap edges.
    val paddingX = (boundingBox.width() * multiplier).toInt()
    val paddingY = (boundingBox.height() * multiplier).toInt()
    // Near an edge the clamps cut the padding. A box from (10,40) to (110,100) with multiplier 0.2
    // gets paddingX 20 and paddingY 12, so left becomes max(0, -10) = 0, and the crop spans x
    // 0..130 and y 28..112.
    val left = max(0, boundingBox.left - paddingX)
    val right = min(this.width, boundingBox.right + paddingX)
    val top = max(0, boundingBox.top - paddingY)
    val bottom = min(this.height, boundingBox.bottom + paddingY)
    // The box must overlap the bitmap; otherwise right - left or bottom - top is zero or negative
    // and createBitmap throws. The rotation turns the padded crop, not the whole image.
    return if (rotation == 0f) {
        Bitmap.createBitmap(this, left, top, right - left, bottom - top)
    } else {
        val matrix = Matrix().apply { postRotate(rotation) }
        Bitmap.createBitmap(this, left, top, right - left, bottom - top, matrix, true)
    }
}

/**
 * The result is [left, top, width, height].
 */
fun Rect.rectToList(): List<Int> {
    // For example, Rect(10, 20, 110, 70) gives [10, 20, 100, 50].
    return listOf(
        this.left, this.top,
        this.right - this.left, this.bottom - this.top
    )
}

fun ImageView.setDrawableFromResource(resourceId: Int) {
    // The drawable is resolved through AppCompatResources with the view's own context, so the
    // view's theme applies.
    val drawable = AppCompatResources.getDrawable(context, resourceId)
    setImageDrawable(drawable)
}
