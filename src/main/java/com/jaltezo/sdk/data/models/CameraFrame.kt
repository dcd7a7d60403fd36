/*
 * Holds one NV21 camera frame (raw bytes, size and rotation) and offers three views of it: an
 * independent copy, a cached Bitmap built on demand, and an ML Kit InputImage that wraps the same
 * buffer. The copy and the Bitmap conversion both rewind the shared buffer, so its read position
 * changes as a side effect.
 */
package com.jaltezo.sdk.data.models

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import com.google.mlkit.vision.common.InputImage
import com.jaltezo.common.log.TraceLog
import app.adapter.listener.mirrorRotateBitmap
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Entity class for holding a single NV21 camera frame.
 */
data class CameraFrame(
    val byteBuffer: ByteBuffer,
    var width: Int = 0,
    var height: Int = 0,
    var rotationDegrees: Int = 0,
) {


    /**
     * Copies bytes from position 0 up to the limit; flip then sets the copy's limit to the number
     * of bytes copied. Rewinding the original afterwards leaves it at position 0 for later
     * readers.
     */
    fun deepCopy(): CameraFrame {
        val orig = byteBuffer
        val copy = ByteBuffer.allocate(orig.capacity())
        orig.rewind()
        copy.put(orig)
        orig.rewind()
        copy.flip()
        return CameraFrame(copy, width, height, rotationDegrees)
    }

    // Cached bitmap, rebuilt when missing or recycled
    private var _bitmap: Bitmap? = null
    val bitmap: Bitmap?
        get() {
            // A failed conversion leaves the cache null, so the next access tries the conversion
            // again.
            if (_bitmap != null && _bitmap?.isRecycled == false) {
                return _bitmap
            }
            _bitmap = byteBufferToBitmap(byteBuffer, width, height)
            return _bitmap
        }

    private fun byteBufferToBitmap(
        buffer: ByteBuffer,
        width: Int,
        height: Int
    ): Bitmap? {


        // Reads the whole frame from position 0 to the limit. For a 640x480 frame that is
        // 640*480*3/2 = 460800 bytes. The buffer is left positioned at its limit.
        buffer.rewind()
        val size = buffer.limit()
        val byteArray = ByteArray(size)

        buffer.get(byteArray, 0, byteArray.size)
        try {
            val yuvImage = YuvImage(byteArray, ImageFormat.NV21, width, height, null)
            val out = ByteArrayOutputStream()
            // Encodes the full frame as a JPEG at quality 80, then decodes it back into a Bitmap.
            yuvImage.compressToJpeg(Rect(0, 0, width, height), 80, out)
            val imageBytes = out.toByteArray()
            val bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            out.close()
            return bm.mirrorRotateBitmap(0, false, false)
        } catch (exception: Exception) {
            TraceLog("VisionProcessorBase", "Error: ${exception.message}")
        }
        return null
    }

    fun close() {
    }

    /**
     * A non-null preferredRotation replaces the stored rotationDegrees. The InputImage reads the
     * buffer directly rather than a copy of it.
     */
    fun getInputImage(preferredRotation: Int? = null): InputImage =
        InputImage.fromByteBuffer(
            byteBuffer,
            width,
            height,
            preferredRotation ?: rotationDegrees,
            ImageFormat.NV21
        )

}
