package com.jaltezo.sdk.journey.steps.selfie

enum class SelfieProcessorResponse {
    /**
     * Returned when the Smart Processor can't detect any objects
     */
    OBJECT_NOT_FOUND,

    /**
     * Returned when the detected object is too far away
     */
    TOO_FAR,

    /**
     * Returned when the detected object is too close
     */
    TOO_CLOSE,

    /**
     * Returned when the detected object is not aligned with the target
     */
    NOT_ALIGNED,

    /**
     * Returned when the SmartProcessor can't detect any action in object
     */
    PERFORM_ACTION,

    /**
     * Returned when the SmartProcessor can't detect any action in object
     * and retries are exceeded
     */
    ACTIONS_RETRIES_EXCEEDED,

    /**
     * Returned when processing is complete
     */
    COMPLETED,

    /**
     * Returned when processing is failed!
     */
    FAIL,

    /**
     * Reported on every frame that still has a face once the 500 ms post-action timer has fired
     * after all actions were completed.
     */
    AUTO_CAPTURE
}
