package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName

/**
 * Where to upload a step's recording, and the record to acknowledge afterwards. Gson leaves
 * uploadUrl null when it is absent, which the caller checks.
 */
data class UploadDataUrlResponse(
    @SerializedName("upload_url") val uploadUrl: String,
    @SerializedName("record_id") val recordId: String?
)
