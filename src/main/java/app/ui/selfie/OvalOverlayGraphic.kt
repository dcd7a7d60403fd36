/*
 * Dims the whole overlay with translucent black, except for an outlined oval hole. The oval's size
 * and position are worked out from the canvas on the first draw and cached in fields. Later draws
 * reuse those values, so a canvas size change does not move the oval unless the fields are reset.
 * Each draw composes the dimming, the outline and the hole into an offscreen bitmap, then copies
 * it onto the view's canvas. Setting `strokeColor` changes the outline paint and asks for a
 * redraw.
 */
package app.ui.selfie

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKGraphicOverlay

/**
 * Dims the preview and cuts an oval window in it. The oval is outlined in a colour that
 * strokeColor can change.
 */
class OvalOverlayGraphic(
    previewView: JalteZoSDKGraphicOverlay,
    val ovalScale: Float,
    initialStateColor: Int
) : JalteZoSDKGraphicOverlay.Graphic(previewView) {

    /**
     * These paints are set in `init` and dereferenced with `!!` in `draw` and `strokeColor`, so
     * they must not be set to null.
     */
    var backgroundPaint: Paint?
    var strokePaint: Paint?
    var clearPaint: Paint?
    var bitmapPaint: Paint = Paint()

    /**
     * Zero or null means "not computed yet". `draw` fills each of these once.
     */
    var ovalRect: RectF? = null
    var cameraPreviewheight = 0f
    var cameraPreviewWidth = 0f
    var drawWidth = 0f
    var drawHeight = 0f

    /**
     * When false, `draw` returns without drawing the dimming or the oval.
     */
    var drawEnabled = true
    var leftMargin = 0f
    /**
     * Sets the oval's top edge as a fraction of canvas height: 2000 px × 0.131 = 262 px.
     */
    var topRatio = 0.131f
    var topY = 0f

    init {
        backgroundPaint = Paint().apply {
            color = Color.BLACK
            // An alpha of 190 out of 255 darkens the preview while leaving it visible.
            alpha = 190
            style = Paint.Style.FILL
        }
        strokePaint = Paint().apply {
            color = initialStateColor
            isAntiAlias = true
            // The stroke is centred on the oval edge. The clear pass later erases its inner half,
            // so about 5 px of outline remain.
            strokeWidth = 10f
            style = Paint.Style.STROKE
        }
        clearPaint = Paint().apply {
            color = Color.TRANSPARENT
            isAntiAlias = true
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
    }

    var strokeColor: Int
        get() = strokePaint!!.color
        set(color) {
            strokePaint!!.color = color
            // Without the redraw request, the new colour would show only at the next draw
            // triggered some other way.
            postInvalidate()
        }


    override fun draw(canvas: Canvas?) {
        if (!drawEnabled || canvas == null) return

        if (cameraPreviewheight == 0f) {
            cameraPreviewheight = canvas.height * 0.45f
            cameraPreviewWidth = canvas.width * 0.73f

            // Calculate drawWidth and drawHeight based on oval scale and intended size
            if (cameraPreviewWidth / cameraPreviewheight < ovalScale) {
                drawWidth = cameraPreviewWidth
                drawHeight = cameraPreviewWidth / ovalScale
            } else {
                drawHeight = cameraPreviewheight
                drawWidth = cameraPreviewheight * ovalScale
            }
        }

        if (leftMargin == 0f) {
            // Center the oval horizontally
            leftMargin = (canvas.width - drawWidth) / 2
        }

        if (topY == 0f) {
            topY = canvas.height * topRatio
        }

        if (ovalRect == null) {
            ovalRect = RectF(
                leftMargin,
                topY,
                canvas.width - leftMargin,
                topY + drawHeight
            )
        }

        // CLEAR on this separate bitmap leaves truly transparent pixels, so the preview beneath
        // shows through the oval once the bitmap is drawn. A new bitmap is allocated on every
        // draw.
        val overlay =
            Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888)
        val canvasOverlay = Canvas(overlay)
        val canvasRect = Rect(0, 0, canvas.width, canvas.height)

        canvasOverlay.drawRect(canvasRect, backgroundPaint!!)
        // The outline is drawn before the clear pass, so only the part outside the hole survives.
        canvasOverlay.drawArc(ovalRect!!, 0f, 360f, true, strokePaint!!)
        canvasOverlay.drawArc(ovalRect!!, 0f, 360f, true, clearPaint!!)
        canvas.drawBitmap(overlay, 0f, 0f, bitmapPaint)

        // takes care of any debug draw
        drawDebugElements(canvas)
    }


}
