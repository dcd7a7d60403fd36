// Stand-in for ML Kit's ObjectDetectorOptions (object-detection), as read by the stand-in ObjectDetector.
package com.google.mlkit.vision.objects.defaults

class ObjectDetectorOptions private constructor(internal val streamMode: Boolean) {
    class Builder {
        private var mode = STREAM_MODE

        fun setDetectorMode(mode: Int) = apply { this.mode = mode }

        // The stand-in reports the one region that stands out
        fun enableMultipleObjects() = this
        fun build() = ObjectDetectorOptions(mode == STREAM_MODE)
    }

    companion object {
        const val STREAM_MODE = 1
    }
}
