/*
 * Metadata strings describing a capture: auto or manual mode, media source, and capture method,
 * each exposed through meta.
 */
package com.jaltezo.sdk.data.models

enum class MetaData(val meta: String) {

    CAPTURE_TYPE_AUTO("auto"),
    CAPTURE_TYPE_MANUAL("manual"),

    MEDIA_SOURCE_CAMERA("camera"),
    MEDIA_SOURCE_GALLERY("file-upload"),
    MEDIA_SOURCE_NFC("nfc"),
    MEDIA_SOURCE_CLIENT("client-file-upload"),

    CAPTURE_METHOD_QUALITY("quality"),
    CAPTURE_METHOD_OCR("ocr"),

    ;
}
