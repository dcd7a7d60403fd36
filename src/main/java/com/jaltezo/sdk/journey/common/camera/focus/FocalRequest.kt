package com.jaltezo.sdk.journey.common.camera.focus

import android.graphics.PointF
import com.google.android.gms.common.images.Size

/**
 * Keeps the preview resolution with the point, since the point only has meaning relative to that
 * size.
 */
data class FocalRequest(val point: PointF, val previewResolution: Size)
