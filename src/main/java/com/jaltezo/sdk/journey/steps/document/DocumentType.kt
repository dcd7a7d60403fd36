/*
 * Splits documents into PASSPORT or NOT_PASSPORT; the constants carry no data.
 */
package com.jaltezo.sdk.journey.steps.document

enum class DocumentType {
    PASSPORT,
    NOT_PASSPORT
}
