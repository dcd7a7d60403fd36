package com.jaltezo.common

import android.media.MediaMetadataRetriever
import android.util.Size

object JalteZoSDKUtils {

    /**
     * Milliseconds since the epoch, which is the same in every time zone.
     */
    fun getUTCTimestamp(): Long = System.currentTimeMillis()

    /**
     * True when the class can be loaded, e.g. to tell which optional modules or host frameworks
     * are present.
     */
    fun doesClassExists(className: String): Boolean =
        try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }

    /**
     * Width and height of the video at path, or null when they cannot be read.
     */
    fun getVideoDimension(path: String): Size? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
            if (width != null && height != null) Size(width, height) else null
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }
}
