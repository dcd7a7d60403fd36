package com.jaltezo.common.data.models

/**
 * Camera picture resolution a capture screen asks for.
 */
enum class JalteZoSDKPreferredImageResolution {
    FULL_HD,
    FOUR_K
}
