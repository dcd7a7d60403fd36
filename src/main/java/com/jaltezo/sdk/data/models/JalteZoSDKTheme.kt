/*
 * Three fixed options; there is no custom theme value here.
 */
package com.jaltezo.sdk.data.models

/**
 * Theme the host app asks for; SYSTEM_DEFAULT follows the device's night mode.
 */
enum class JalteZoSDKTheme {
    DARK,
    LIGHT,
    SYSTEM_DEFAULT
}
