/*
 * Models one step of a journey as Gson reads it from JSON. Step wraps a journey id, the
 * ProcessingStep to run, and an optional step result and journey summary. ProcessingStep holds the
 * per-step settings: prompts, capture and quality options, skip flags, NFC and document-category
 * selection. Its computed flags are derived from stepType, documentSide and
 * selectedDocumentCategory. The nested enums map JSON strings to constants through SerializedName,
 * so a JSON value matches only the exact spelling in the annotation.
 */
package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName

data class Step(
    @SerializedName("journeyId") val journeyId: String?,
    @SerializedName("processingStep") val processingStep: ProcessingStep,
    @SerializedName("step_result") val stepResult: StepResult? = null,
    @SerializedName("journey_summary") val journeySummary: JourneySummaryInternal? = null,
) {

    /**
     * Not every parameter has a default, so Kotlin generates no no-arg constructor. Gson then
     * builds the object without running the constructor, so the defaults shown here take effect
     * only when the class is built from Kotlin code. Several properties are var, including
     * stepType, nextStepId, nfcConfig and selectedDocumentCategory, so they can be changed after
     * parsing.
     */
    data class ProcessingStep(
        @SerializedName("step_id") val stepId: Int,
        @SerializedName("step_type") var stepType: StepType?,
        @SerializedName("user_prompt") val userPrompt: String,
        @SerializedName("user_prompt_title") val userPromptTitle: String,
        @SerializedName("document_side") val documentSide: DocumentSide?,
        @SerializedName("image_url") val imageUrl: String?,
        @SerializedName("page_url") val pageUrl: String?,
        @SerializedName("selfie_actions") val selfieActionsDefinition: SelfieActionsDefinition,
        @SerializedName("allow_file_upload") val allowFileUpload: Boolean = false,
        @SerializedName("enable_frontend_quality_check") val enableQualityCheck: Boolean = false,
        @SerializedName("smart_capture_config") val smartCaptureQualityConfig: SmartCaptureQualityConfig? = null,
        @SerializedName("document_overlay_aspect_ratio") val documentOverlayAspectRatio: Float? = null,
        @SerializedName("show_document_watermark") val showDocumentWatermark: Boolean? = null,
        @SerializedName("always_display_capture_button") val alwaysDisplayCaptureButton: Boolean? = null,
        @SerializedName("allow_skip") val canBeSkipped: Boolean? = null,
        @SerializedName("user_prompt_details_format") val detailsFormat: UserPromptFormat? = null,
        @SerializedName("user_prompt_title_format") val titleFormat: UserPromptFormat? = null,
        @SerializedName("user_prompt_bullets") val bullets: UserPromptBullets? = null,
        @SerializedName("skip_error_screen") val skipErrorScreen: Boolean? = null,
        @SerializedName("enable_tap_to_focus") val enableTapToFocus: Boolean = false,
        @SerializedName("skip_prompt_screen") val skipPromptScreen: Boolean? = null,
        @SerializedName("skip_confirm_screen") val skipConfirmScreen: Boolean? = null,
        @SerializedName("client_step_title") val clientStepTitle: String? = null,
        @SerializedName("step_title") val stepTitle: String? = null,
        @SerializedName("in_camera_instructions") val inCameraInstructions: String? = null,
        @SerializedName("ui_step_number") val uiStepNumber: Int = 0,
        @SerializedName("next_step_id") var nextStepId: Int? = -1,
        @SerializedName("backside_behavior") var backsideBehavior: BacksideBehavior?,
        @SerializedName("document_category_manual_selection") var documentCategorySelection: DocumentCategorySelection?,
        @SerializedName("is_optional") val isOptional: Boolean? = null,
        @SerializedName("nfc_config") var nfcConfig: NFCConfig?,
        @SerializedName("prefer_4k_image_resolution") var prefer4KResolution: Boolean?,
        @SerializedName("record_capture_session") var recordCaptureSession: Boolean?,
        var selectedDocumentCategory: DocumentCategory?,
    ) {
        // Compares against the parsed stepType, so it is false when stepType is null or holds
        // another constant.
        val isSelfieStep: Boolean
            get() = stepType == StepType.Selfie

        // The step must be a document step and the parsed side must be Back; a null documentSide
        // gives false.
        val isDocumentSideBack: Boolean
            get() = stepType == StepType.Document && documentSide == DocumentSide.Back

        val isDocumentSideFront: Boolean
            get() = stepType == StepType.Document && documentSide == DocumentSide.Front

        // Null until selectedDocumentCategory is set, because that property has no SerializedName
        // and is not read by key from JSON.
        val sidesCount: Int?
            get() = selectedDocumentCategory?.documentSidesCount

        val isDocumentStep: Boolean
            get() = stepType == StepType.Document

        // Uses a safe call, so no selected category gives null, which is not equal to 1. The
        // result is then false rather than an error.
        val isOneSidedDocument: Boolean
            get() = selectedDocumentCategory?.documentSidesCount == 1

        // A missing ratio counts as 0, so it reports true. For example, 1.0 gives true, while 1.5
        // or 1.586 gives false.
        val isAspectRatioOverlapping: Boolean
            get() = (documentOverlayAspectRatio ?: 0f) < 1.5f

        val isFinishStep: Boolean
            get() = stepType == StepType.Finish
    }

    /**
     * Each constant's annotation spells its JSON value with the same capitals as the constant
     * name.
     */
    enum class BacksideBehavior {
        @SerializedName("Always")
        Always,

        @SerializedName("DependsOnDoc")
        DependsOnDoc,

        @SerializedName("Never")
        Never
    }

    /**
     * Pairs the selection method with the category table that manual selection draws from.
     */
    data class DocumentCategorySelection(
        @SerializedName("selection_method") val selectionMethod: DocumentCategorySelectionMethod,
        @SerializedName("manual_selection_config") val manualSelectionConfig: ManualSelectionConfig,
    )

    enum class TextAlignment {
        @SerializedName("side")
        Side,

        @SerializedName("center")
        Center
    }

    /**
     * Applied to both the title and the details prompt; a null alignment means the JSON left it
     * out.
     */
    data class UserPromptFormat(
        @SerializedName("text_alignment") val textAlignment: TextAlignment? = null
    )

    data class UserPromptBullets(
        @SerializedName("items") val items: List<String>? = null,
    )

    /**
     * chipDataSubmission is nullable even when performNFC is true, so readers must handle a
     * missing mode.
     */
    data class NFCConfig(
        @SerializedName("perform_nfc") val performNFC: Boolean,
        @SerializedName("submission_mode") val chipDataSubmission: ChipDataSubmissionMode?
    )

    enum class ChipDataSubmissionMode {
        @SerializedName("ChipPhotoOnly")
        ChipPhotoOnly,

        @SerializedName("ChipDataNoDocumentImage")
        ChipDataNoDocumentImage,

        @SerializedName("ChipDataAndDocumentImage")
        ChipDataAndDocumentImage,

        @SerializedName("NoSubmission")
        NoSubmission
    }

    /**
     * Gives each category its number of sides; isOneSidedDocument compares this count with 1.
     */
    data class DocumentCategoryConfig(
        @SerializedName("document_sides_count") val documentSidesCount: Int,
        @SerializedName("is_enabled") val isEnabled: Boolean
    )

    /**
     * Categories are keyed by their JSON object key, so a repeated key keeps only one entry in the
     * map.
     */
    data class ManualSelectionConfig(
        @SerializedName("document_categories") val documentCategories: HashMap<String, DocumentCategoryConfig>
    )

    /**
     * JSON uses lowercase strings, for example "model" maps to Model.
     */
    enum class DocumentCategorySelectionMethod {
        @SerializedName("manual")
        Manual,

        @SerializedName("model")
        Model,

        @SerializedName("disabled")
        Disabled
    }

    /**
     * Every parameter has a default, so a no-arg constructor exists and Gson starts from these
     * values. A config JSON holding only blur_threshold therefore keeps 0.5 for the other
     * thresholds and 3000 for timeToCapture.
     */
    data class SmartCaptureQualityConfig(
        @SerializedName("good_quality_threshold") val goodQualityThreshold: Float = 0.5f,
        @SerializedName("blur_threshold") val blurThreshold: Float = 0.5f,
        @SerializedName("glare_threshold") val glareThreshold: Float = 0.5f,
        @SerializedName("light_threshold") val lightThreshold: Float = 0.5f,
        @SerializedName("over_exposure_threshold") val overExposureThreshold: Float = 0.5f,
        @SerializedName("none_id_threshold") val noneIdThreshold: Float = 0.5f,
        @SerializedName("time_to_capture") val timeToCapture: Long = 3000L
    )

    /**
     * Gson sets these by reflection, even through private setters and the val list. If the JSON
     * omits the block's keys, the values stay 0, 0 and an empty list.
     */
    class SelfieActionsDefinition {
        @SerializedName("max_failed_actions")
        var maxFailedActions: Int = 0
            private set

        @SerializedName("retry_count")
        var retryCount: Int = 0
            private set

        @SerializedName("actions")
        val selfieActions: List<SelfieAction> = listOf()
    }

    /**
     * A missing timeout stays 0; type stays null when the string matches neither selfie constant.
     */
    data class SelfieAction(
        @SerializedName("type") val type: SelfieActionType? = null,
        @SerializedName("timeout") var timeout: Long = 0,
        @SerializedName("severity") var severity: String? = null,
    )

    enum class SelfieActionType {
        @SerializedName("selfie_blink")
        Blink,

        @SerializedName("selfie_smile")
        Smile,
    }

    enum class DocumentSide {
        @SerializedName("Back")
        Back,

        @SerializedName("Front")
        Front,
    }

    /**
     * Any other step_type string parses to null, so none of the isXStep flags above will be true.
     */
    enum class StepType {
        @SerializedName("Document")
        Document,

        @SerializedName("Selfie")
        Selfie,

        @SerializedName("UserCorrection")
        UserCorrection,

        @SerializedName("Finish")
        Finish,

        @SerializedName("NFC")
        NFC
    }

    /**
     * Has no SerializedName entries and is not referenced by any field in these models.
     */
    enum class StepState {
        Prompt,
        Gallery,
        Camera,
        Confirm,
        Finish,
        DocumentCategory,
        ErrorFeedback
    }
}
