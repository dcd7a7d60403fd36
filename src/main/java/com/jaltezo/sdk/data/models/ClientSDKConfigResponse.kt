package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName

/**
 * Represents the client SDK config response.
 */
data class ClientSDKConfigResponse(
    @SerializedName("base_service_url") var baseServiceUrl: String?,
    @SerializedName("customer_id") var customerId: String?,
    @SerializedName("intro_screen") var introScreen: IntroScreen
)
