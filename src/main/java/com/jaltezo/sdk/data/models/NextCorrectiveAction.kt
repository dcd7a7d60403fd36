package com.jaltezo.sdk.data.models

/** The action the user should perform after encountering an error */
enum class NextCorrectiveAction {
    /** Restart the journey */
    RESTART_JOURNEY,
    /** Retry the step that errored */
    RETRY_CURRENT_STEP,
    /** No Action */
    NONE
}
