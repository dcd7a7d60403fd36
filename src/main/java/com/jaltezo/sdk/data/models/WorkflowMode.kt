/*
 * Two modes only; a journey definition may leave it null.
 */
package com.jaltezo.sdk.data.models

/**
 * How the steps are offered: one after another, or from the steps menu. JSON values are the
 * constant names.
 */
enum class WorkflowMode {
    SEQUENTIAL,
    MENU_BASED
}
