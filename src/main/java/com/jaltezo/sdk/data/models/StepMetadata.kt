package com.jaltezo.sdk.data.models

import android.graphics.Rect
import app.adapter.listener.rectToList
import com.google.gson.Gson

data class StepMetadata(
    var startTime: Long = 0,
    var endTime: Long = 0,
    var captureType: String? = null,
    var mediaSource: String = "",
    var captureMethod: String? = null,
    var boundingBox: Rect? = null,
    var imageResolution: String? = null,
    var nfcVendor: String? = null,
    var nfcSDKVersionNumber: String? = null,
    var selectedType: String? = null,
    var documentOverlayBoundingBox: Rect? = null
) {
    /**
     * Start and end times go into the JSON as decimal strings, so 1500 becomes "1500", not a
     * number. Both rectangles are converted with rectToList only when set. A new
     * Gson instance is built on every call.
     */
    fun toMapString(): String =
        Gson().toJson(
            mapOf(
                "capture_start_time" to startTime.toString(),
                "capture_end_time" to endTime.toString(),
                "capture_type" to captureType,
                "media_source" to mediaSource,
                "capture_method" to captureMethod,
                "bounding_box" to (boundingBox?.rectToList()),
                "document_overlay_bounding_box" to (documentOverlayBoundingBox?.rectToList()),
                "nfc_sdk_version_number" to nfcSDKVersionNumber,
                "nfc_vendor" to nfcVendor,
                "selected_type" to selectedType
            )
        )
}
