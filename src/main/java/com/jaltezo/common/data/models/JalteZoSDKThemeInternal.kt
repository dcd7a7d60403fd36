package com.jaltezo.common.data.models

/**
 * Theme the screens are drawn in; SYSTEM_DEFAULT follows the device's night mode.
 */
enum class JalteZoSDKThemeInternal {
    SYSTEM_DEFAULT,
    DARK,
    LIGHT
}
