package com.jaltezo.sdk.data.models

/**
 * Represents the categorization of document.
 */
data class DocumentCategory(
    val documentName: String,
    val documentImageId: Int,
    val documentImageUrl: String? = null,
    val documentCategoryType: DocumentCategoryType? = null,
    val documentSidesCount: Int? = null
)
