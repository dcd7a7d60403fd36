package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName

/**
 * Response of the authenticate request; the token authorizes every later request.
 */
data class InitializeSDKResponse(
    @SerializedName("authorization_token") val authorizationToken: String? = null
)
