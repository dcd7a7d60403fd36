package com.jaltezo.common.data.models

/**
 * Kind of client a prefetch resource is meant for. JSON values are the constant names.
 */
enum class JalteZoSDKClientSDKType {
    All,
    MobileSDK
}
