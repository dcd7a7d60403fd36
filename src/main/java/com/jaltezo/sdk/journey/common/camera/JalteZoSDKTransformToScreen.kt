/*
 * Converts image coordinates to display coordinates and back with a scale and two offsets fixed at
 * construction; rects go through mapRect in either direction with clamping, and
 * projectBitmapOnParentView crops an image to what the display shows.
 */
package com.jaltezo.sdk.journey.common.camera

import android.graphics.Bitmap
import android.graphics.Rect
import kotlin.math.max
import kotlin.math.min

/**
 * Maps between an upright camera image and the display the preview fills, centre-cropped: the image
 * is scaled until it covers the display and the overflow is cut evenly from both sides. A front
 * camera's preview is mirrored, so its x is flipped. For example, a 1080x1920 image on a 1080x2400
 * display is scaled by 1.25 and 135 px are cut from its left and right.
 */
class JalteZoSDKTransformToScreen(
    private val displayWidth: Int,
    private val displayHeight: Int,
    private val imageWidth: Int,
    private val imageHeight: Int,
    private val isFrontCamera: Boolean
) {
    /**
     * The larger ratio makes the image cover the display on both axes.
     */
    private val scale = max(displayWidth.toFloat() / imageWidth, displayHeight.toFloat() / imageHeight)
    /**
     * Half the overflow on each axis, zero where the image fits exactly; in the 1080x1920 example
     * offsetX = (1350 - 1080) / 2 = 135 and offsetY = 0.
     */
    private val offsetX = (imageWidth * scale - displayWidth) / 2
    private val offsetY = (imageHeight * scale - displayHeight) / 2

    fun translateX(x: Float): Float {
        val screenX = x * scale - offsetX
        // Mirroring follows scaling, across the display width: image x 0 maps to -135, then to
        // 1080 + 135 = 1215 for a front camera.
        return if (isFrontCamera) displayWidth - screenX else screenX
    }

    fun translateY(y: Float): Float = y * scale - offsetY

    /**
     * Undoes translateX in reverse order; display x 0 returns to 135 / 1.25 = 108 for a back
     * camera.
     */
    private fun reverseX(x: Float): Float = ((if (isFrontCamera) displayWidth - x else x) + offsetX) / scale

    private fun reverseY(y: Float): Float = (y + offsetY) / scale

    /**
     * An image rect on the display, cut to the display's bounds.
     */
    fun translateAndTrimRect(rect: Rect): Rect = mapRect(rect, ::translateX, ::translateY, displayWidth, displayHeight)

    /**
     * A display rect in image pixels, cut to the image's bounds.
     */
    fun applyReversedTranslation(rect: Rect): Rect = mapRect(rect, ::reverseX, ::reverseY, imageWidth, imageHeight)

    /**
     * [rect] with its x and y mapped by [x] and [y], its sides kept in order (a mirror swaps left and
     * right) and cut to [width] x [height].
     */
    private fun mapRect(rect: Rect, x: (Float) -> Float, y: (Float) -> Float, width: Int, height: Int): Rect {
        // Both sides are mapped before ordering, because the mirror can put left past right.
        val left = x(rect.left.toFloat())
        val right = x(rect.right.toFloat())
        // Clamping shrinks a rect partly outside to its visible part and collapses one wholly
        // outside to zero width or height.
        return Rect(
            min(left, right).toInt().coerceIn(0, width),
            y(rect.top.toFloat()).toInt().coerceIn(0, height),
            max(left, right).toInt().coerceIn(0, width),
            y(rect.bottom.toFloat()).toInt().coerceIn(0, height)
        )
    }

    /**
     * The part of the image the display shows, which has the display's aspect ratio.
     */
    fun projectBitmapOnParentView(bitmap: Bitmap): Bitmap {
        // In the example the display maps back to image x 108..972 and y 0..1920, an 864x1920
        // crop.
        val visible = applyReversedTranslation(Rect(0, 0, displayWidth, displayHeight))
        // The bitmap must have the image size given at construction; createBitmap throws if the
        // crop falls outside it.
        return Bitmap.createBitmap(bitmap, visible.left, visible.top, visible.width(), visible.height())
    }
}
