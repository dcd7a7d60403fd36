/*
 * Declares seven constants a document processor can report; they carry no data.
 */
package com.jaltezo.sdk.journey.steps.document

enum class DocumentProcessorResponse {
    OBJECT_NOT_FOUND,
    FAR,
    OUT_OF_BORDER,
    QUALITY_ASSESSMENT,
    TEXT_VERIFICATION,
    AUTO_CAPTURE,
    MANUAL_CAPTURE
}
