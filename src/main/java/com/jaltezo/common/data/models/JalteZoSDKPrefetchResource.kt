package com.jaltezo.common.data.models

import com.google.gson.annotations.SerializedName

/**
 * A resource to load into the image cache before it is shown, for the given kind of client.
 */
data class JalteZoSDKPrefetchResource(
    @SerializedName("resource_url") val resourceUrl: String? = null,
    @SerializedName("client_sdk_type") val clientSDKType: JalteZoSDKClientSDKType? = null
)
