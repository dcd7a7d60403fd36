package com.jaltezo.common

/**
 * Backend URLs. API_BASE_URL is replaced by the base_service_url of the client SDK config, so
 * every other URL is computed from it when read.
 */
object Constants {
    var API_BASE_URL = "https://api.vendor.example/journey"

    val WHITE_LABEL_URL get() = "$API_BASE_URL/white-label"
    val GET_JOURNEY_DEFINITION_URL get() = "$API_BASE_URL/journey-definition"
    val START_JOURNEY_ASYNC_URL get() = "$API_BASE_URL/start-async"
    val RESUME_JOURNEY_URL get() = "$API_BASE_URL/resume"

    // The journey id is appended as "/<journeyId>".
    val GET_JOURNEY_SUMMARY get() = "$API_BASE_URL/summary"
    val PROCESS_STEP_ASYNC_URL get() = "$API_BASE_URL/process-step-async"

    // Only a metric label; no request goes there.
    val PROCESS_STEP_URL get() = "$API_BASE_URL/process-step"
    val CONFIRM_STEP_URL get() = "$API_BASE_URL/confirm-step"
    val COMPLETE_JOURNEY_URL get() = "$API_BASE_URL/complete"
    val PAUSE_JOURNEY_URL get() = "$API_BASE_URL/pause"
    val GET_UPLOAD_DATA_URL get() = "$API_BASE_URL/upload-data-url"
    val ACKNOWLEDGE_DATA_UPLOADED_URL get() = "$API_BASE_URL/acknowledge-data-uploaded"
}
