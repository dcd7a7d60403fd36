package com.jaltezo.sdk.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Entity class for representing the value of a field.
 */
@Parcelize
data class FieldValue(
    @SerializedName("value") val value: String?
) : Parcelable
