/*
 * Integer error codes for the SDK, kept as compile-time constants in one object.
 */
package com.jaltezo.sdk.data.models

object JalteZoErrorCode {
    const val SDK_NOT_INITIALIZED = 22
    const val INTERNAL_ERROR = 44
    const val INVALID_PARAMETERS = 11
    const val WRONG_CREDENTIALS = 33
    const val FILE_TOO_LARGE = 66
    /**
     * Shares the value 80 with NO_ACTIVE_JOURNEY_FOUND, so a numeric check for either code matches
     * both.
     */
    const val JOURNEY_NOT_STARTED = 80
    const val NO_ACTIVE_JOURNEY_FOUND = 80
    const val FILE_TYPE_NOT_SUPPORTED = 400
    const val STEP_NOT_PROCESSED = 77
    const val STEP_NOT_STARTED = 78
    const val ACTION_NOT_SUPPORTED = 55
    const val INVALID_FLOW_ID = 79
    const val INVALID_STEP_ID = 70
}
