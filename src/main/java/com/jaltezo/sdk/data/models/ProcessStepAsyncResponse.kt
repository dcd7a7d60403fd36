/*
 * Gson-mapped reply that carries only the success flag of an asynchronous step call.
 */
package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName

data class ProcessStepAsyncResponse(
    @SerializedName("success")
    val success: Boolean
)
