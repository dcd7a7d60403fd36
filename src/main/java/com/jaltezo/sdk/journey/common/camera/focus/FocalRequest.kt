package com.jaltezo.sdk.journey.common.camera.focus

import android.graphics.PointF
import android.graphics.Rect
import android.hardware.Camera
import com.google.android.gms.common.images.Size

/**
 * Keeps the preview resolution with the point, since the point only has meaning relative to that
 * size.
 */
data class FocalRequest(val point: PointF, val previewResolution: Size)

// Half the side of the focus area, in the camera's -1000..1000 area space
private const val FOCUS_AREA_HALF_SIZE = 100

/**
 * The camera focus and metering area around the point. As the camera hands them over, the point is
 * the tap's (y, x) on the upright preview and the resolution the upright preview's (width, height).
 * The tap is turned back by rotationDegrees into the sensor's frame, mirrored first for a front
 * camera. For example, with rotation 90 a tap at the top-left corner of the screen is the sensor's
 * bottom-left corner, area centre (-1000, 1000).
 */
@Suppress("DEPRECATION")
fun FocalRequest.toFocusAreas(rotationDegrees: Int, mirror: Boolean): List<Camera.Area> {
    val viewX = (point.y / previewResolution.width).coerceIn(0f, 1f).let { if (mirror) 1f - it else it }
    val viewY = (point.x / previewResolution.height).coerceIn(0f, 1f)
    val (sensorX, sensorY) = when (rotationDegrees) {
        90 -> viewY to 1f - viewX
        180 -> 1f - viewX to 1f - viewY
        270 -> 1f - viewY to viewX
        else -> viewX to viewY
    }
    val centerX = (sensorX * 2000 - 1000).toInt()
    val centerY = (sensorY * 2000 - 1000).toInt()
    val area = Rect(
        (centerX - FOCUS_AREA_HALF_SIZE).coerceAtLeast(-1000),
        (centerY - FOCUS_AREA_HALF_SIZE).coerceAtLeast(-1000),
        (centerX + FOCUS_AREA_HALF_SIZE).coerceAtMost(1000),
        (centerY + FOCUS_AREA_HALF_SIZE).coerceAtMost(1000)
    )
    return listOf(Camera.Area(area, 1000))
}
