/*
 * A Runnable that hands a captured bitmap to the fragment's frame processor for rating, with a
 * LoadCallback reporting back to the fragment; when the fragment has no processor, it does
 * nothing.
 */
package app.capture.quality

import android.graphics.Bitmap

/**
 * Rates the captured image with the quality model, for the note on the confirm screen.
 */
class CapturedBitmapTask(private val fragment: DocumentCaptureFragment, private val bitmap: Bitmap) : Runnable {
    override fun run() {
        fragment.frameProcessor?.evaluateBitmap(bitmap, LoadCallback(fragment))
    }
}
