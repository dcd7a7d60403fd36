/*
 * Keeps a list of Graphic objects and draws each in turn on every onDraw; graphics may be added
 * from any thread under the list's lock, and a graphic requests redraws through its own
 * postInvalidate, which forwards to the overlay.
 */
package com.jaltezo.sdk.journey.common.camera

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A view over the camera preview that draws the graphics added to it, such as the document frame
 * or the face oval.
 */
class JalteZoSDKGraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Locked on itself, since add may run off the UI thread while onDraw iterates.
     */
    private val graphics = mutableListOf<Graphic>()

    // The overlay fills its parent, the capture screen
    val parentWidth: Int
        get() = width
    val parentHeight: Int
        get() = height

    fun add(graphic: Graphic) {
        synchronized(graphics) { graphics.add(graphic) }
        // postInvalidate rather than invalidate, so add works from a non-UI thread.
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(graphics) { graphics.forEach { it.draw(canvas) } }
    }

    /**
     * One drawing on the overlay. Its debug image (the frame the graphic last judged) is drawn in the
     * top-left corner only in a debuggable app.
     */
    abstract class Graphic(protected val overlay: JalteZoSDKGraphicOverlay) {
        var debugImage: Bitmap? = null

        abstract fun draw(canvas: Canvas?)

        fun postInvalidate() {
            overlay.postInvalidate()
        }

        fun drawDebugElements(canvas: Canvas) {
            val image = debugImage ?: return
            // Bit test on the application flags, so a non-debuggable app never draws it.
            if (overlay.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return
            // A quarter of the overlay's width, keeping the image's aspect ratio
            val width = canvas.width / 4f
            // For a 1080-wide canvas and a 640x480 image the rect is 270 x 202.5.
            canvas.drawBitmap(image, null, RectF(0f, 0f, width, width * image.height / image.width), null)
        }
    }
}
