// Stand-in for ML Kit object detection (its native detector can't run on the JVM): finds and tracks what stands out.
package com.google.mlkit.vision.objects

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.detect
import com.google.mlkit.vision.common.foreground
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import java.io.Closeable

object ObjectDetection {
    fun getClient(options: ObjectDetectorOptions) = ObjectDetector(options)
}

class DetectedObject(val boundingBox: Rect, val trackingId: Int?)

/**
 * The object is the region that differs from the background (see foreground()), one per image. In stream
 * mode it keeps its tracking id while each box overlaps the last one; a new id follows a frame without it.
 */
class ObjectDetector internal constructor(private val options: ObjectDetectorOptions) : Closeable {
    private var lastBox: Rect? = null
    private var lastId = 0

    fun process(image: InputImage): Task<List<DetectedObject>> = detect {
        val box = image.foreground()
        if (!options.streamMode) return@detect listOfNotNull(box?.let { DetectedObject(it, null) })
        synchronized(this) {
            if (box != null && lastBox?.let { Rect.intersects(it, box) } != true) lastId++
            lastBox = box
        }
        listOfNotNull(box?.let { DetectedObject(it, lastId) })
    }

    /**
     * Closing frees nothing here; ML Kit's object detector releases its native resources on close.
     */
    override fun close() {}
}
