/*
 * Four states; any other name in the JSON matches none of them.
 */
package com.jaltezo.sdk.data.models

/**
 * Processing state of a step result. JSON values are the constant names.
 */
enum class StepStatus {
    NOT_SUBMITTED,
    IN_PROGRESS,
    SUBMITTED,
    INCOMPLETE
}
