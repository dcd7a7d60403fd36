/*
 * Gson-mapped reply that holds a success flag and an optional server message.
 */
package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName

data class RemoteResponse (
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("message")
    val message: String?
)
