package com.jaltezo.sdk.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Represents the recognized document.
 */
@Parcelize
data class DocumentRecognition(
    @SerializedName("issuing_country_code") val issuingCountryCode: String? = "",
    @SerializedName("issuing_country_name") val issuingCountryName: String? = "",
    @SerializedName("document_type") val documentType: String? = ""
) : Parcelable
