package com.jaltezo.common.transcoder.compressor

/**
 * Where a recording's compression stands.
 */
sealed class JalteZoVideoCompressionStatus {
    object Started : JalteZoVideoCompressionStatus()

    object Completed : JalteZoVideoCompressionStatus()

    class Failed(val exception: Exception) : JalteZoVideoCompressionStatus()
}
