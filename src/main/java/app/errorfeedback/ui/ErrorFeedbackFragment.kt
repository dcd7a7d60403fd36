/*
 * Shows the error-feedback screen for the step held as current in the shared journey view model.
 * It fills a themed error icon, the error detail text and a bullet list from the step summary
 * whose stepId matches that step, then shows the step's stored images. Images are read from
 * internal storage by a key built from the journey id and step id. A back-side image is added only
 * for two-sided documents whose next step is their back side, and it also caps the height of the
 * document area. On stop, time spent on the screen is logged with the touch count and, when
 * present, the user error code.
 */
package app.errorfeedback.ui

import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import com.bumptech.glide.Glide
import com.jaltezo.common.JalteZoSDKFileStorageHelper
import com.jaltezo.common.extensions.getColor
import com.jaltezo.common.extensions.getThemedWhiteLabelString
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.databinding.FragmentErrorFeedbackJaltezoSdkBinding
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import app.jaltezo.ui.BindingFragment
import app.journey.JourneyViewModel
import kotlin.math.roundToInt

internal class ErrorFeedbackFragment
    : BindingFragment<FragmentErrorFeedbackJaltezoSdkBinding>(ErrorFeedbackBindingInflater) {

    // Scoped to the hosting activity, so this fragment reads the same JourneyViewModel instance as
    // the activity's other fragments.
    val viewModel: JourneyViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.viewModel = viewModel
        initTouchCounter(view)
        setupBackButton()
        Glide.with(requireContext())
            .load(
                requireContext().getThemedWhiteLabelString(
                    com.jaltezo.sdk.R.string.error_icon_dark,
                    com.jaltezo.sdk.R.string.error_icon_light,
                    JalteZo.preferredTheme
                )
            )
            .error(com.jaltezo.sdk.R.drawable.ic_error)
            .into(binding.ivError)

        // The detail text color follows JalteZo.preferredTheme, choosing between the dark and
        // light header color resources.
        binding.tvStepErrorDetail.setTextColor(
            requireContext().getColor(
                com.jaltezo.sdk.R.string.error_header_dark_color,
                com.jaltezo.sdk.R.string.error_header_light_color,
                JalteZo.preferredTheme
            )
        )

        // When no matching step summary exists, the detail text and retake button label stay as
        // the layout sets them.
        binding.tvBulletsTitle.text = requireContext().getWhiteLabelString(com.jaltezo.sdk.R.string.error_screen_bullets_header)

        // Setup content from step summary
        stepSummary?.let { stepSummary ->
            binding.tvStepErrorDetail.text =
                stepSummary.result?.errorUserFeedbackDetails ?: ""
            // Setup button after stepSummary
            binding.btnRetake.text =
                requireContext().getWhiteLabelString(com.jaltezo.sdk.R.string.error_screen_button_one_side)
        }

        // Setup bullet list after stepSummary
        try {
            // A null or empty bullet list leaves the RecyclerView without an adapter, so nothing
            // is drawn.
            stepSummary?.result?.errorUserFeedbackBullets?.let { bullets ->
                if (bullets.isNotEmpty()) {
                    // Each `!!` throws if its LiveData has no value yet; the catch below then logs
                    // the exception and no bullet list is shown.
                    val adapter =
                        BulletListAdapter(
                            context = requireContext(),
                            items = bullets,
                            bullet = null,
                            bulletLtrLink = requireContext().getWhiteLabelString(com.jaltezo.sdk.R.string.bullet_arrow_ltr_image_url),
                            bulletRtlLink = requireContext().getWhiteLabelString(com.jaltezo.sdk.R.string.bullet_arrow_rtl_image_url),
                            detailColor = viewModel.detailColor.value!!,
                            bulletBackground = viewModel.bulletBackgroundColor.value!!,
                            detailsTextSize = requireContext().getWhiteLabelString(com.jaltezo.sdk.R.string.bullets_text_size_percent),
                            detailsFontFamily = viewModel.fontFamily.value!!,
                            bulletDrawable = com.jaltezo.sdk.R.drawable.ic_bullet_point
                        )

                    binding.recViewStepInfoErrorBullets.adapter = adapter
                }
            }
        } catch (ex: Exception) {
            // Any exception from building the adapter is logged under errorCode AB_AAA_01, and the
            // rest of setup continues.
            JalteZoSDKMetricLogger.logExceptionEvent(
                "general_exception",
                ex,
                errorCode = "AB_AAA_01"
            )

        }

        // Setup step content from the processing step

        processingStep?.let { step ->
            binding.stepTitle.text = step.stepTitle ?: step.clientStepTitle ?: ""
            // If no image is stored for the step, no image view is made visible and no back side
            // is looked up.
            val stepBitmap = loadStepBitmap(step.stepId)
            stepBitmap?.let { bitmap ->                val stepType = step.stepType
            // A selfie step uses its own image view; every other step type goes to the document
            // front view.
            if (stepType == Step.StepType.Selfie) {
                binding.imgViewDocumentSelfie.visibility = View.VISIBLE
                binding.imgViewDocumentSelfie.setImageBitmap(bitmap)
            } else {
                binding.imgViewDocumentFront.visibility = View.VISIBLE
                binding.imgViewDocumentFront.setImageBitmap(bitmap)

            // Check if backside exists
            val backStep = if  (!step.isOneSidedDocument) {
                // The back side is taken only from the step immediately after this one, and only
                // when isBacksideStep accepts that pair.
                val nextStep = viewModel.getNextStep(step.stepId)
                if (nextStep != null && viewModel.isBacksideStep(step, nextStep)) {
                    nextStep
                    } else {
                      null
                }
                }  else null

                backStep?.let { back ->
                    val backBitmap = loadStepBitmap(back.stepId)
                    backBitmap?.let {backBitmap ->
                        binding.imgViewDocumentBack.visibility = View.VISIBLE
                        binding.imgViewDocumentBack.setImageBitmap(backBitmap)
                        // Adding the back image switches the document area from a percent height
                        // to wrap content with a fixed pixel cap.
                        val params =
                            binding.linLayoutDocuments.layoutParams as ConstraintLayout.LayoutParams
                        // Uses the whole device display height, not the window height; for a 2000
                        // px screen the cap is round(2000 × 0.268) = 536 px.
                        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
                        params.apply {
                            // Setting the percent to 0 lets matchConstraintMaxHeight and
                            // WRAP_CONTENT decide the height instead.
                            matchConstraintPercentHeight = 0f
                            matchConstraintMaxHeight = (screenHeight * 0.268).roundToInt()
                            height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                        }
                        binding.linLayoutDocuments.layoutParams = params
                    }
                }
            }
        }
    }
    }

    // Lazy, so viewModel.currentStep is read on first access and kept for the life of this
    // fragment instance, even if the view model moves on.
    val processingStep by lazy { viewModel.currentStep }
    // Null when there is no journey summary, no step summaries, or no entry whose stepId matches
    // processingStep.
    private val stepSummary by lazy {
        JalteZo.journeySummary.value?.let { summary ->
            summary.stepSummaries?.firstOrNull { item ->
                item.definition.stepId == processingStep?.stepId
            }
        }
    }


    private fun onBackClicked(view: View) {
        // Back navigation runs only inside JalteZoSDKJourneyActivity; in any other host a click
        // does nothing.
        if (requireActivity() is JalteZoSDKJourneyActivity) {
            requireActivity().onBackPressed()
        }
    }

    // The storage key is "<journeyId>_<stepId>", e.g. journey 42 and step 3 give "42_3"; the
    // result is null when getImageFromInternalStorage returns none.
    fun loadStepBitmap(stepId: Int): Bitmap? {
        return JalteZoSDKFileStorageHelper.getImageFromInternalStorage(
            requireContext(),
            "${JalteZo.journeyInfo.journeyId}_${stepId}"
        )
    }

    fun setupBackButton() {
        binding.back.setOnClickListener { view ->
            onBackClicked(view)
        }
    }

    // Clearing the three image views drops their bitmap references before the view hierarchy is
    // torn down.
    override fun onDestroyView() {
        JalteZo.journeySummary.removeObservers(viewLifecycleOwner)
        binding.imgViewDocumentFront.setImageDrawable(null)
        binding.imgViewDocumentBack.setImageDrawable(null)
        binding.imgViewDocumentSelfie.setImageDrawable(null)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so each visible period is paired with the spent-time metric logged
        // in onStop.
        viewModel.markScreenStart()
    }

    override fun onStop() {
        super.onStop()

        // A missing processing step is reported as step id 0.
        val userErrorFeedbackDimensions = viewModel.buildMetricDimensions(stepIdArg = processingStep?.stepId ?: 0).apply {
            add(Dimension("touches_count", touchCount.toString()))
            // The user_error_code dimension is added only when the matching summary has a result.
            stepSummary?.result?.let { add(Dimension("user_error_code", it.errorUserFeedbackCode)) }
        }
        JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
            "error_feedback_screen_spent_time", userErrorFeedbackDimensions
        )
    }


    // Inflate using ViewBinding
    private object ErrorFeedbackBindingInflater :
        (LayoutInflater, ViewGroup?, Boolean) -> FragmentErrorFeedbackJaltezoSdkBinding {
        /**
         * Handed to BindingFragment's constructor, which creates the view binding through this
         * call.
         */
        override fun invoke(
            inflater: LayoutInflater,
            container: ViewGroup?,
            attachToParent: Boolean
        ) = FragmentErrorFeedbackJaltezoSdkBinding.inflate(inflater, container, attachToParent)
    }
}
