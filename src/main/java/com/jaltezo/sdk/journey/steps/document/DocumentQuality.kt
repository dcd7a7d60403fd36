/*
 * Four quality levels, LOW through GOOD plus NONE, with no attached data.
 */
package com.jaltezo.sdk.journey.steps.document

enum class DocumentQuality {
    LOW,
    ACCEPTABLE,
    GOOD,
    NONE
}
