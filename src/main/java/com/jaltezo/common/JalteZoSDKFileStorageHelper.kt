package com.jaltezo.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Files kept in the app's private storage, named "<journeyId>_<stepId>": step recordings in
 * jaltezo_videos/<name>.mp4 and step thumbnails in jaltezo_images/<name>.jpg.
 */
object JalteZoSDKFileStorageHelper {
    private const val VIDEO_DIR = "jaltezo_videos"
    private const val IMAGE_DIR = "jaltezo_images"

    private fun file(context: Context, dir: String, fileName: String): File? {
        val folder = File(context.filesDir, dir)
        if (!folder.exists() && !folder.mkdirs()) return null
        return File(folder, fileName)
    }

    /**
     * The recording's file, whether it exists yet or not.
     */
    fun getRecordingFile(context: Context, name: String): File? = file(context, VIDEO_DIR, "$name.mp4")

    /**
     * The recording's file with any earlier content removed, ready to be written or renamed onto.
     */
    fun getNewRecordingFile(context: Context, name: String): File? =
        getRecordingFile(context, name)?.also { it.delete() }

    fun deleteRecordingFile(context: Context, name: String) {
        getRecordingFile(context, name)?.delete()
    }

    fun saveImageToInternalStorage(context: Context, name: String, bitmap: Bitmap) {
        file(context, IMAGE_DIR, "$name.jpg")?.outputStream()?.use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
    }

    /**
     * The saved image, or null when none was saved under that name.
     */
    fun getImageFromInternalStorage(context: Context, name: String): Bitmap? {
        val image = file(context, IMAGE_DIR, "$name.jpg") ?: return null
        return if (image.exists()) BitmapFactory.decodeFile(image.path) else null
    }

    fun deleteImageFromInternalStorage(context: Context, name: String) {
        file(context, IMAGE_DIR, "$name.jpg")?.delete()
    }
}
