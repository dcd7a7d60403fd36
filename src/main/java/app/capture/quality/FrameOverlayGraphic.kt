/*
 * An overlay graphic that works out the document frame once the overlay has a size, and on every
 * draw repaints the dimmed preview with that frame cut out. overlayRect caches the frame and feeds
 * frameTop and frameHeight, so other views can line up with it. draw builds the dimming, the
 * outline and the hole in an offscreen layer, then copies that layer onto the canvas.
 */
package app.capture.quality

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKGraphicOverlay

/**
 * Dims the preview and cuts the document frame in it: a rounded rectangle of the step's aspect
 * ratio, placed as RectTransform places it on the captured image, outlined in framePaint's colour.
 */
class FrameOverlayGraphic(
    overlay: JalteZoSDKGraphicOverlay,
    private val aspectRatio: Float,
    color: Int
) : JalteZoSDKGraphicOverlay.Graphic(overlay) {

    /**
     * The 10 px stroke is centred on the frame edge, and the clear fill then erases its inner
     * half, so about 5 px of outline show outside the hole.
     */
    var framePaint: Paint? = Paint().apply {
        this.color = color
        isAntiAlias = true
        strokeWidth = 10f
        style = Paint.Style.STROKE
    }
    private val backgroundPaint = Paint().apply {
        this.color = Color.BLACK
        // An alpha of 190 out of 255 lets about a quarter of the preview show through the dimming.
        alpha = 190
        style = Paint.Style.FILL
    }
    private val clearPaint = Paint().apply {
        isAntiAlias = true
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    /**
     * The frame in overlay pixels, known once the overlay is laid out.
     */
    var overlayRect: RectF? = null
        get() {
            // Once computed, the rect is kept; assigning null makes the next read compute it again
            // from the current size.
            if (field == null && overlay.width > 0 && overlay.height > 0) {
                field = frameRect(overlay.width.toFloat(), overlay.height.toFloat())
            }
            return field
        }

    // The frame's bottom edge is frameTop + frameHeight; both are 0 before layout
    val frameHeight: Float
        get() = overlayRect?.height() ?: 0f
    val frameTop: Float
        get() = overlayRect?.top ?: 0f

    fun updateDebugPreviewImage(bitmap: Bitmap) {
        debugImage = bitmap
        postInvalidate()
    }

    override fun draw(canvas: Canvas?) {
        val rect = overlayRect
        if (canvas == null || rect == null) return
        // The hole is cleared in a separate layer so that CLEAR only affects the dimming
        val layer = Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888)
        with(Canvas(layer)) {
            drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
            // framePaint must be non-null here, or the !! throws.
            drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, framePaint!!)
            drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, clearPaint)
        }
        canvas.drawBitmap(layer, 0f, 0f, null)
        drawDebugElements(canvas)
    }

    /**
     * Within a frame of 95.8 % of the width and 63.5 % of the height, 13.1 % from the top, the
     * largest rectangle of the aspect ratio, centred.
     */
    private fun frameRect(width: Float, height: Float): RectF {
        // For a 1080x1920 overlay and an aspect ratio of 1.5, the band is 1034.64x1219.2. Since
        // 0.85 < 1.5, the shape is 1034.64 wide and 689.76 high, with left at 22.68 and top at
        // 264.72 + 251.52 = 516.24.
        val frameWidth = width * 0.958f
        val frameHeight = height * 0.635f
        val shapeWidth: Float
        val shapeHeight: Float
        // A band that is proportionally narrower than the ratio limits the width; otherwise the
        // height limits the shape.
        if (frameWidth / frameHeight < aspectRatio) {
            shapeWidth = frameWidth
            shapeHeight = frameWidth / aspectRatio
        } else {
            shapeHeight = frameHeight
            shapeWidth = frameHeight * aspectRatio
        }
        val left = (width - shapeWidth) / 2
        val top = (frameHeight - shapeHeight) / 2 + height * 0.131f
        return RectF(left, top, left + shapeWidth, top + shapeHeight)
    }

    companion object {
        // As RectTransform rounds the captured image
        private const val CORNER_RADIUS = 25f
    }
}
