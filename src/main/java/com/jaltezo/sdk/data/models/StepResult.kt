/*
 * Holds the outcome of one capture step: the NFC and recognition results, user-facing error
 * feedback, rule and completion flags, a status, extracted fields keyed by name, and an attempt
 * id. The @SerializedName annotations give Gson the snake_case JSON keys for every field except
 * nfcResult and recognition. Equality, hash and text form are written by hand rather than
 * generated, and they look at a narrower set of fields than the constructor takes.
 */
package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName

/**
 * Mixes var and val: nfcResult, recognition, extractedFields and attemptId can be replaced after
 * construction, and any such change to the last two changes equals and hashCode.
 */
data class StepResult(
    var nfcResult: NFCResult?,
    var recognition: DocumentRecognition?,

    @SerializedName("error_user_feedback_code")
    val errorUserFeedbackCode: String? = "",

    @SerializedName("error_user_feedback_details")
    val errorUserFeedbackDetails: String? = "",

    @SerializedName("error_user_feedback_title")
    val errorUserFeedbackTitle: String? = "",

    @SerializedName("error_user_feedback_bullets")
    val errorUserFeedbackBullets: List<String>? = null,

    @SerializedName("has_passed_rules")
    val hasPassedRules: Boolean? = false,

    @SerializedName("document_has_back")
    val documentHasBack: Boolean? = false,

    @SerializedName("is_concluded")
    val isConcluded: Boolean? = false,

    @SerializedName("status")
    val status: StepStatus? = null,

    @SerializedName("extracted_fields")
    var extractedFields: HashMap<String, FieldValue>? = null,

    @SerializedName("attempt_id")
    var attemptId: String? = null
) {
    override fun equals(other: Any?): Boolean {
        // Data classes are final, so the type check matches StepResult instances only.
        if (other == null || other !is StepResult) return false
        // nfcResult, recognition and documentHasBack are left out, so two results with the same
        // feedback, flags, status, fields and attempt id compare equal even if one has
        // documentHasBack true and the other false.
        return this.errorUserFeedbackCode == other.errorUserFeedbackCode
                && this.errorUserFeedbackDetails == other.errorUserFeedbackDetails
                && this.errorUserFeedbackTitle == other.errorUserFeedbackTitle
                && this.errorUserFeedbackBullets == other.errorUserFeedbackBullets
                && this.hasPassedRules == other.hasPassedRules
                && this.isConcluded == other.isConcluded
                && this.status == other.status
                && this.extractedFields == other.extractedFields
                && this.attemptId == other.attemptId
    }

    override fun hashCode(): Int {
        // Only the fields that equals compares; nfcResult, recognition and documentHasBack stay out.
        // Each step multiplies the running hash by 31 before adding the next field's hash, with 0
        // for null.
        var result = errorUserFeedbackCode?.hashCode() ?: 0
        result = 31 * result + (errorUserFeedbackDetails?.hashCode() ?: 0)
        result = 31 * result + (errorUserFeedbackTitle?.hashCode() ?: 0)
        result = 31 * result + (errorUserFeedbackBullets?.hashCode() ?: 0)
        result = 31 * result + (hasPassedRules?.hashCode() ?: 0)
        result = 31 * result + (isConcluded?.hashCode() ?: 0)
        result = 31 * result + (status?.hashCode() ?: 0)
        result = 31 * result + (extractedFields?.hashCode() ?: 0)
        result = 31 * result + (attemptId?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints one labelled line per field, with "null" for any unset value and no newline after the
     * last line; attemptId, nfcResult, recognition and documentHasBack never appear.
     */
    override fun toString(): String {
        val res = StringBuilder()
            .append("errorUserFeedbackCode: ").append(errorUserFeedbackCode).append("\n")
            .append("errorUserFeedbackDetails: ").append(errorUserFeedbackDetails).append("\n")
            .append("errorUserFeedbackTitle: ").append(errorUserFeedbackTitle).append("\n")
            .append("errorUserFeedbackBullets: ").append(errorUserFeedbackBullets).append("\n")
            .append("hasPassedRules: ").append(hasPassedRules).append("\n")
            .append("isConcluded: ").append(isConcluded).append("\n")
            .append("status: ").append("$status").append("\n")
            .append("extractedFields:  ").append("${extractedFields?.toString()}")
        return res.toString()
    }
}
