package com.jaltezo.common.transcoder.encoder

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/**
 * Encodes bitmaps into an H.264 MP4 file with MediaCodec and MediaMuxer. Sizes are rounded down to
 * even numbers (YUV 4:2:0); frames of another size are scaled. Not thread-safe: one thread feeds it.
 */
class Encoder(
    output: File,
    width: Int,
    height: Int,
    bitRate: Int,
    frameRate: Int,
    orientationHint: Int = 0
) {
    /**
     * Told once the recording's file is complete, or why it could not be.
     */
    interface EncodingListener {
        fun onEncodeFailed(exception: Throwable)
        fun onEncodeFinished()
    }

    private val width = width and 1.inv()
    private val height = height and 1.inv()
    private val codec = MediaCodec.createEncoderByType(MIME)
    private val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private var track = -1
    private var lastTimeUs = 0L
    private var released = false

    init {
        try {
            val format = MediaFormat.createVideoFormat(MIME, this.width, this.height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            muxer.setOrientationHint(orientationHint)
            codec.start()
        } catch (e: Exception) {
            release()
            throw e
        }
    }

    /**
     * Adds a frame shown at the given time; it is dropped when the codec has no free input buffer.
     */
    fun encode(bitmap: Bitmap, presentationTimeUs: Long) {
        val index = inputBuffer() ?: return
        val frame = if (bitmap.width == width && bitmap.height == height) bitmap
        else Bitmap.createScaledBitmap(bitmap, width, height, true)
        val argb = IntArray(width * height)
        frame.getPixels(argb, 0, width, 0, 0, width, height)
        // Y, U, V planes as (buffer, offset, row stride, pixel stride); a codec that hands out no
        // Image takes NV12 in its buffer
        val planes = codec.getInputImage(index)?.planes?.map { Plane(it.buffer, 0, it.rowStride, it.pixelStride) }
            ?: codec.getInputBuffer(index)!!.let {
                listOf(Plane(it, 0, width, 1), Plane(it, width * height, width, 2), Plane(it, width * height + 1, width, 2))
            }
        for (y in 0 until height) for (x in 0 until width) {
            val c = argb[y * width + x]
            val r = Color.red(c)
            val g = Color.green(c)
            val b = Color.blue(c)
            planes[0].put(x, y, ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16)
            if (x % 2 == 0 && y % 2 == 0) {
                planes[1].put(x / 2, y / 2, ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128)
                planes[2].put(x / 2, y / 2, ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128)
            }
        }
        codec.queueInputBuffer(index, 0, width * height * 3 / 2, presentationTimeUs, 0)
        lastTimeUs = presentationTimeUs
        drain(false)
    }

    /**
     * Ends the stream, writes what the codec still holds and closes the file.
     */
    fun finish() {
        try {
            val index = inputBuffer() ?: throw IllegalStateException("Encoder has no input buffer for the end of stream")
            codec.queueInputBuffer(index, 0, 0, lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
            muxer.stop()
        } finally {
            release()
        }
    }

    fun release() {
        if (released) return
        released = true
        codec.release()
        muxer.release()
    }

    private fun inputBuffer(): Int? {
        repeat(2) {
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index >= 0) return index
            drain(false)
        }
        return null
    }

    private fun drain(endOfStream: Boolean) {
        val info = MediaCodec.BufferInfo()
        var waits = 0
        while (true) {
            val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (!endOfStream) return
                    if (++waits > MAX_WAITS) throw IllegalStateException("Encoder did not end the stream")
                }
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> startMuxer()
                index >= 0 -> {
                    if (track < 0) startMuxer()
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(index)!!, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    private fun startMuxer() {
        if (track >= 0) return
        track = muxer.addTrack(codec.outputFormat)
        muxer.start()
    }

    private class Plane(val buffer: ByteBuffer, val offset: Int, val rowStride: Int, val pixelStride: Int) {
        fun put(x: Int, y: Int, value: Int) {
            buffer.put(offset + y * rowStride + x * pixelStride, value.coerceIn(0, 255).toByte())
        }
    }

    companion object {
        private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val TIMEOUT_US = 10_000L
        private const val MAX_WAITS = 200
    }
}
