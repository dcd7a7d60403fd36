/*
 * Describes a retry of a step: an optional Int message, an optional text message and whether the
 * retry is forced. Equality, hash and text form are written by hand and cover all three fields.
 */
package com.jaltezo.sdk.data.models

data class StepRetry(
    val localizedMessage: Int?,
    val message: String?,
    val isForced: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is StepRetry) return false

        if (localizedMessage != other.localizedMessage) return false
        if (message != other.message) return false
        if (isForced != other.isForced) return false

        return true
    }

    override fun hashCode(): Int {
        var result = localizedMessage?.hashCode() ?: 0
        result = 31 * result + (message?.hashCode() ?: 0)
        // With both messages null, the first two steps give 0, so a forced retry hashes to 1 and
        // an unforced one to 0.
        result = 31 * result + (if (isForced) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "StepRetry(localizedMessage=$localizedMessage, message=$message, isForced=$isForced)"
    }
}
