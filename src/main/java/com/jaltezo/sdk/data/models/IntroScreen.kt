package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName

/**
 * Intro screen content from the client SDK config.
 */
data class IntroScreen(
    @SerializedName("bullets") val bullets: List<IntroScreenBullet>? = null
)
