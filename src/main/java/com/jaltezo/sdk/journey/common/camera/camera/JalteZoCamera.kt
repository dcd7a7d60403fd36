/*
 * Describes the camera the capture screens drive: preview goes to a surface holder given at start,
 * and preview frames and pictures come back through callbacks.
 */
package com.jaltezo.sdk.journey.common.camera.camera

import android.graphics.Bitmap
import android.graphics.PointF
import android.view.SurfaceHolder
import com.google.android.gms.common.images.Size
import com.jaltezo.sdk.data.models.CameraFrame

/**
 * A camera that previews on a surface and hands each preview frame to a callback.
 */
interface JalteZoCamera {
    /**
     * Size of the preview frames, known once the camera has started.
     */
    var previewSize: Size?

    fun start(surfaceHolder: SurfaceHolder): JalteZoCamera

    /**
     * The camera view may call start again after stop, on a new holder.
     */
    fun stop()

    fun release()

    fun focusOn(point: PointF)

    fun setCameraFrameCallback(callback: (CameraFrame) -> Unit)

    /**
     * CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT; used from the next start.
     */
    fun setFacing(facing: Int)

    fun takePicture(onPictureTaken: (photo: Bitmap) -> Unit)
}
