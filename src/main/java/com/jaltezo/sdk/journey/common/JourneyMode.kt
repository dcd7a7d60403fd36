/*
 * Chooses who moves the journey forward: the SDK's own screens or the host app.
 */
package com.jaltezo.sdk.journey.common

/**
 * AUTO runs the whole journey in the SDK's screens; DYNAMIC lets the host app drive it step by
 * step.
 */
enum class JourneyMode {
    AUTO,
    DYNAMIC
}
