package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName

/**
 * One bullet of the intro screen; a blank icon URL shows the bundled icon.
 */
data class IntroScreenBullet(
    @SerializedName("text") val text: String? = null,
    @SerializedName("icon_url_dark") val iconURLDark: String? = null,
    @SerializedName("icon_url_light") val iconURLLight: String? = null
)
