package com.jaltezo.common.data.models

import com.google.gson.annotations.SerializedName

/**
 * Body of the white-label response: resources to prefetch and the white-label strings by key.
 */
data class JalteZoSDKWhiteLabelData(
    @SerializedName("prefetch_resources") val prefetchResources: List<JalteZoSDKPrefetchResource> = listOf(),
    @SerializedName("white_label_strings") val whiteLabelStrings: Map<String, String> = mapOf()
)
