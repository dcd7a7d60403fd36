/*
 * Shows the confirmation screen for a scanned document and lets the user go back or try again. The
 * bitmap comes from the activity-shared journey view model and is loaded with Glide without
 * caching; in the Gallery state a non-PDF image is loaded from its URI instead. The screen-scoped
 * confirmation view model sends retry events and messages, and both become dialogs. onStart marks
 * the screen start, and onStop logs the time spent together with the touch count. If a navigation
 * is pending, onStop also counts a retry for the step. onViewCreated wires the observers and
 * content, and onDestroyView detaches them before it clears the shared bitmap.
 */
package app.capture.quality

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.showConfirmationDialog
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.JourneySummaryInternal
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepRetry
import com.jaltezo.sdk.databinding.FragmentDocumentConfirmJaltezoSdkBinding
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import app.jaltezo.ui.BindingFragment
import app.journey.JourneyViewModel

class DocumentConfirmFragment :
    BindingFragment<FragmentDocumentConfirmJaltezoSdkBinding>(
        FragmentDocumentConfirmJaltezoSdkBinding::inflate
    ) {
    /**
     * Activity-scoped, so other journey screens share its state; confirmViewModel is created
     * lazily through a factory that receives this same instance and the application.
     */
    private val journeyViewModel by activityViewModels<JourneyViewModel>()
    private val confirmViewModel by viewModels<DocumentViewModel> {
         DocumentViewModel.CaptureViewModelFactory(
            requireActivity().application,
            journeyViewModel,
        )
    }
    /**
     * Stays -1 until bindStepContent runs in onViewCreated; a null stepId becomes 0. onStop uses
     * it for the metric dimensions and for incrementRetry.
     */
    private var currentStepId = -1

    /**
     * A null summary changes nothing. The bar's max is the journey's total steps (0 without a
     * definition) and its progress is the concluded count, so 4 total with 3 concluded fills three
     * quarters. Unset colours fall back to 0, which as a colour int is fully transparent.
     */
    private fun updateProgress(it: JourneySummaryInternal?) {
        if (it != null) {
            val progressBar = binding.progressView
            val totalSteps = it.journeyDefinition?.totalSteps ?: 0
            val progressSteps = it.getStepsConcludedCount()

            val progressBarColor = journeyViewModel.progressBarFillColor.value ?: 0
            val progressBarBackgroundColor = journeyViewModel.progressBarTrackColor.value ?: 0

            progressBar.stepProgressBar.max = totalSteps
            progressBar.stepProgressBar.setIndicatorColor(progressBarColor)
            progressBar.stepProgressBar.trackColor = progressBarBackgroundColor
            progressBar.stepProgressBar.progress = progressSteps
        }
    }

    private fun onBackClicked(it: View) {
        // The flag is set before the back press, so the returning screen can tell plain back
        // (false) from try again (true). Outside JalteZoSDKJourneyActivity only the flag changes.
        journeyViewModel.restartRequested.value = false
        if (requireActivity() is JalteZoSDKJourneyActivity) {
            requireActivity().onBackPressed()
        }
    }

    private fun onTryAgainClicked(it: View) {
        journeyViewModel.restartRequested.value = true
        if (requireActivity() is JalteZoSDKJourneyActivity) {
            requireActivity().onBackPressed()
        }
    }

    /**
     * The progress bar appears only when it is enabled, the journey has more than one step and the
     * current step has no nextStepId. Three steps on the last one shows it, while a single-step
     * journey or a middle step hides it. A null current step also counts as the last stage.
     */
    private fun bindStepContent() {
        currentStepId = journeyViewModel.stepId.value ?: 0
        val currentStep = journeyViewModel.currentStep
        binding.stepTitle.text = currentStep?.clientStepTitle ?: ""
        if (journeyViewModel.showStepProgressBar) {
            val isMultipleStage = (JalteZo.journeySteps?.size ?: 0) > 1
            val isLastStage = currentStep?.nextStepId == null
            if (isMultipleStage && isLastStage) {
                JalteZo.journeySummary
                    .observe(viewLifecycleOwner) { updateProgress(it) }
            } else {
                binding.progressView.root.visibility = View.GONE
            }
        } else {
            binding.progressView.root.visibility = View.GONE
        }

        // Constrains the image's bottom to the back-icon guideline when the step's aspect ratio
        // overlaps or capture is enabled. The constraint is only ever added here, never reverted.
        if (
            (currentStep != null
                    && (currentStep.isAspectRatioOverlapping))
            || journeyViewModel.captureEnabled.value == true
        ) {
            with(binding.documentScannedImage) {
                val docParams = layoutParams as ConstraintLayout.LayoutParams
                docParams.bottomToTop =
                    R.id.guideline_document_back_icon
                layoutParams = docParams
            }
        }
        // Each new bitmap reloads the image. This observer is removed before onDestroyView sets
        // the value to null, so it never sees that reset.
        journeyViewModel.bitmap
            .observe(viewLifecycleOwner) {
                showScannedImage(it)
            }
    }

    private fun bindObservers() {
        confirmViewModel.retryEvents.observe(viewLifecycleOwner) {
            showRetryDialog(it)
        }
        confirmViewModel.toastMessages.observe(viewLifecycleOwner) {
            showErrorMessage(it)
        }
        binding.back.setOnClickListener { onBackClicked(it) }
        binding.tryAgain.setOnClickListener { onTryAgainClicked(it) }
    }

    override fun onDestroyView() {
        // Observers are detached and the shared bitmap is cleared, so a later observer of
        // it gets null instead of this bitmap.
        JalteZo.journeySummary.removeObservers(viewLifecycleOwner)
        journeyViewModel.bitmap.removeObservers(viewLifecycleOwner)
        confirmViewModel.retryEvents.removeObservers(viewLifecycleOwner)
        confirmViewModel.toastMessages.removeObservers(viewLifecycleOwner)
        journeyViewModel.bitmap.value = null
        binding.documentScannedImage.setImageDrawable(null)
        binding.contentParent.animation?.cancel()
        binding.contentParent.clearAnimation()
        binding.contentParent.animation = null
        super.onDestroyView()
    }

    override fun onStop() {
        super.onStop()

        // The dimensions carry currentStepId and the touch count gathered since initTouchCounter.
        val dimensions =
            journeyViewModel.buildMetricDimensions(
                stepIdArg = currentStepId
            )
        dimensions.add(Dimension("touches_count", touchCount.toString()))
        JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
            "confirmation_screen_spent_time",
            dimensions
        )
        // Increment retry count only if navigation to capture is pending
        if (journeyViewModel.pendingNavigation.value == true) {
            // Counts the retry, restarts the screen timer for the screen being navigated to, then
            // clears the flag so a later onStop does not count it twice.
            journeyViewModel.incrementRetry(currentStepId)
            journeyViewModel.markScreenStart()
            journeyViewModel.pendingNavigation.value = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.viewModel = confirmViewModel
        initTouchCounter(view)

        // Observers and click listeners are attached before the step content binds, so the view
        // model's events are handled once the view exists.
        bindObservers()
        bindStepContent()

        // Start screen entry animation
        val animation = android.view.animation.AnimationUtils.loadAnimation(
            requireContext(),
            R.anim.fade_in_fast
        )
        binding.contentParent.startAnimation(animation)
    }

    /**
     * The image defaults to the observed bitmap. In the Gallery state a non-PDF URI replaces it,
     * and the height is set to 0 (match-constraints) so the constraints size the view. A Gallery
     * state with no URI loads null, which clears the view.
     */
    private fun showScannedImage(image: Bitmap?) {
        var dataToLoad: Any? = image

        // Gallery images load from their URI; a PDF keeps the given bitmap
        if (journeyViewModel.stepState.value == Step.StepState.Gallery) {
            val imageUri = journeyViewModel.imageUri.value
            if (imageUri != null) {
                val mimeType = requireActivity().contentResolver.getType(imageUri)
                if (mimeType != "application/pdf") {
                    val carouselParams = binding.documentScannedImage.layoutParams
                    carouselParams.height = 0
                    binding.documentScannedImage.layoutParams = carouselParams
                    dataToLoad = imageUri
                }
            } else {
                dataToLoad = null
            }
        }
        // Both caches are skipped, so every load decodes afresh. Disallowing the hardware config
        // keeps the bitmap software-backed.
        Glide
            .with(this)
            .load(dataToLoad)
            .disallowHardwareConfig()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(binding.documentScannedImage)
    }

    /**
     * The message prefers the localized resource, then a non-blank plain message, then an empty
     * string.
     */
    private fun showRetryDialog(it: StepRetry) {
        val context = requireContext()
        val message = when {
            it.localizedMessage != null ->
                context.getWhiteLabelString(it.localizedMessage)

            !it.message.isNullOrBlank() -> it.message

            else -> ""
        }
        // A forced retry shows an info dialog with only a retry action. Otherwise the user may
        // retry (cancel) or submit, and submit re-sends processedBitmap when it is not null.
        if (it.isForced) {
            context.showInfoDialog(
                title = context.getWhiteLabelString(R.string.error),
                message = message,
                actionLabel = context.getWhiteLabelString(R.string.retry)
            )
        } else {
            context.showConfirmationDialog(
                title = context.getWhiteLabelString(R.string.confirmation),
                message = message,
                cancelLabel = context.getWhiteLabelString(R.string.retry),
                confirmLabel = context.getWhiteLabelString(R.string.submit),
                dismissCallback = null,
                confirmCallback = {
                    confirmViewModel.processedBitmap?.let {
                        confirmViewModel.onBitmapCaptured(it)
                    }
                }
            )
        }
    }

    private fun showErrorMessage(it: String) {
        val context = requireContext()
        context.showInfoDialog(
            title =  context.getWhiteLabelString(R.string.error),
            message = it
        )
    }

    /**
     * Pairs with the time-spent metric logged in onStop; onStop may call markScreenStart again
     * after counting a retry.
     */
    override fun onStart() {
        super.onStart()
        journeyViewModel.markScreenStart()
    }
}
