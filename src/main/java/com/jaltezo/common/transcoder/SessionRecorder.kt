package com.jaltezo.common.transcoder

import android.app.Activity
import android.graphics.Bitmap
import android.os.SystemClock
import com.jaltezo.common.JalteZoSDKFileStorageHelper
import com.jaltezo.common.transcoder.encoder.Encoder
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Records the camera frames of a capture session into the recording file named [name]
 * ("<journeyId>_<stepId>"). Frames are encoded on a worker thread; while it is busy with more than
 * [MAX_PENDING_FRAMES] frames, new ones are dropped.
 */
class SessionRecorder(
    private val activity: Activity,
    private val width: Int,
    private val height: Int,
    private val name: String
) {
    private var file: File? = null
    private var encoder: Encoder? = null
    private var worker: ExecutorService? = null
    private val pendingFrames = AtomicInteger()
    private var startTime = 0L
    private var subjectSeenTime = 0L
    private var listener: Encoder.EncodingListener? = null

    /**
     * Prepares the file and the encoder; throws when the device cannot encode.
     */
    fun create(): SessionRecorder {
        val output = JalteZoSDKFileStorageHelper.getRecordingFile(activity, name)
            ?: throw IOException("No storage for the recording $name")
        // Landscape frames are shown turned by -90 degrees on the selfie screen; the video says so too
        encoder = Encoder(output, width, height, width * height * 3, FRAME_RATE, if (width > height) 270 else 0)
        file = output
        return this
    }

    fun start(): SessionRecorder {
        worker = Executors.newSingleThreadExecutor()
        startTime = SystemClock.elapsedRealtime()
        subjectSeenTime = startTime
        return this
    }

    fun addFrame(bitmap: Bitmap) {
        val worker = worker ?: return
        val encoder = encoder ?: return
        if (pendingFrames.get() >= MAX_PENDING_FRAMES) return
        val timeUs = (SystemClock.elapsedRealtime() - startTime) * 1000
        pendingFrames.incrementAndGet()
        worker.execute {
            try {
                encoder.encode(bitmap, timeUs)
            } finally {
                pendingFrames.decrementAndGet()
            }
        }
    }

    fun resetSubjectLostTime() {
        subjectSeenTime = SystemClock.elapsedRealtime()
    }

    /**
     * True once the subject has been out of sight for more than [SUBJECT_LOST_MS]; the recording
     * is then dropped, and its file deleted.
     */
    fun checkSubjectLost(): Boolean {
        if (SystemClock.elapsedRealtime() - subjectSeenTime <= SUBJECT_LOST_MS) return false
        end { encoder ->
            encoder.release()
            file?.delete()
        }
        return true
    }

    fun setEncodeFinishListener(listener: Encoder.EncodingListener) {
        this.listener = listener
    }

    /**
     * Finishes the video once the frames already added are encoded, then tells the listener.
     */
    fun stop() {
        end { encoder ->
            try {
                encoder.finish()
                listener?.onEncodeFinished()
            } catch (e: Exception) {
                listener?.onEncodeFailed(e)
            }
        }
    }

    // Runs the last task on the worker, once: no frame is taken after it
    private fun end(task: (Encoder) -> Unit) {
        val worker = worker ?: return
        val encoder = encoder ?: return
        this.worker = null
        this.encoder = null
        worker.execute { task(encoder) }
        worker.shutdown()
    }

    companion object {
        const val FRAME_RATE = 30
        const val MAX_PENDING_FRAMES = 2
        const val SUBJECT_LOST_MS = 2000L
    }
}
