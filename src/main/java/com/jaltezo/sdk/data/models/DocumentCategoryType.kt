package com.jaltezo.sdk.data.models

/**
 * Represents the types of document categories.
 */
enum class DocumentCategoryType(val type: String) {
    /**
     * type holds a short code that differs for each constant.
     */
    Passport("ps"),
    IDCard("id"),
    DrivingLicense("dl"),
    ResidencePermit("rp")
}
