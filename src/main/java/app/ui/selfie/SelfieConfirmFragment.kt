/*
 * Shows the captured selfie for confirmation and follows the compression and upload of the
 * recorded video for the current journey step. The activity-scoped JourneyViewModel holds the
 * journey state shared across steps: current step, bitmap, compression and upload status, and
 * navigation flags. The fragment-scoped SelfieCaptureViewModel is built from it and supplies
 * labels, retry events and error messages. onViewCreated wires observers and click listeners,
 * after which LiveData updates drive the screen: dialogs, button states, progress text and the
 * play button. Back and try-again delete the step's recording before leaving, and onStop logs time
 * spent and touch count.
 */
package app.ui.selfie

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.jaltezo.common.JalteZoSDKFileStorageHelper
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.showConfirmationDialog
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.common.log.TraceLog
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.common.transcoder.compressor.JalteZoVideoCompressionStatus
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.JourneySummaryInternal
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepRetry
import com.jaltezo.sdk.data.models.UploadVideoStatus
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import app.errorfeedback.ui.VideoPlayerFragment
import app.jaltezo.ui.BindingFragment
import app.journey.AcknowledgeUploadCoroutine
import app.journey.JourneyViewModel
import app.journey.nav.StepNavigationEvent
import com.jaltezo.sdk.databinding.FragmentSelfieConfirmJaltezoSdkBinding
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SelfieConfirmFragment :
    BindingFragment<FragmentSelfieConfirmJaltezoSdkBinding>(FragmentSelfieConfirmJaltezoSdkBinding::inflate) {

    /**
     * Scoped to the hosting activity, so flags set here, such as restartRequested and
     * pendingNavigation, are visible to other fragments of the same activity.
     */
    private val journeyViewModel: JourneyViewModel by activityViewModels()

    /**
     * Created on first access in onViewCreated, when the activity is attached; the factory gets
     * the journey view model, so both share journey state.
     */
    private val previewViewModel: SelfieCaptureViewModel by viewModels {
        SelfieCaptureViewModel.Factory(requireActivity().application, journeyViewModel)
    }

    /**
     * Stays -1 until setupStepView reads the step id, which falls back to 0 when stepId has no
     * value; onStop metrics and the upload acknowledgement use it.
     */
    private var currentStepId = -1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set before the observers, so data-bound labels such as the upload progress text reach
        // the layout.
        binding.viewModel = previewViewModel
        initTouchCounter(view)

        bindObservers()

        setupStepView()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, including returns from the background, marking the start of the
        // period that onStop reports as confirmation_screen_spent_time.
        journeyViewModel.markScreenStart()
    }

    /**
     * A null summary leaves the bar unchanged; a missing total or colour falls back to 0. With 5
     * total steps and 4 concluded, the bar shows 4 of 5.
     */
    private fun updateStepProgress(journeySummaryInternal: JourneySummaryInternal?) {
        journeySummaryInternal?.let { summary ->
            with(binding.progressView) {
                val totalSteps = summary.journeyDefinition?.totalSteps ?: 0
                val progressColor = journeyViewModel.progressBarFillColor.value ?: 0
                val trackColor = journeyViewModel.progressBarTrackColor.value ?: 0
                val completedSteps: Int = summary.getStepsConcludedCount()

                stepProgressBar.max = totalSteps
                stepProgressBar.setIndicatorColor(progressColor)
                stepProgressBar.setTrackColor(trackColor)
                stepProgressBar.progress = completedSteps
            }
        }
    }

    /**
     * Lazy, so each open reuses one dialog instance, which onDestroyView dismisses.
     */
    private val playerDialog by lazy {
        VideoPlayerFragment()
    }

    private fun openVideoPlayer(view : View) {
        playerDialog.show(childFragmentManager, "e")
    }

    /**
     * Clearing restartRequested is what sets back apart from try again, which sets it to true;
     * outside JalteZoSDKJourneyActivity the click does nothing.
     */
    private fun onBackClicked(view : View) {
        journeyViewModel.restartRequested.value = false
        if (requireActivity() is JalteZoSDKJourneyActivity) {
            deleteRecordingFile()
            requireActivity().onBackPressed()
        }
    }

    private fun setupStepView() {
        binding.stepTitle.text = journeyViewModel.currentStep?.clientStepTitle ?: ""
        // If step is last, need to add total step props from journey summary.
        if (journeyViewModel.showStepProgressBar && (JalteZo.journeySteps?.size ?: 0) > 1) {
            if (journeyViewModel.currentStep?.nextStepId == null) {
                JalteZo.journeySummary.observe(viewLifecycleOwner) {
                    updateStepProgress(it)
                }
            } else {
                binding.progressView.root.visibility = View.GONE
            }
        } else {
            binding.progressView.root.visibility = View.GONE
        }
        currentStepId = journeyViewModel.stepId.value ?: 0

        // Registered last, after currentStepId is set, so the bitmap shown belongs to the step
        // just read.
        journeyViewModel.bitmap.observe(viewLifecycleOwner, ::showScannedImage)
    }

    private fun bindObservers() {
        // All observers use the view lifecycle, so they detach when the view is destroyed and
        // reattach with a new view.
        previewViewModel.retryEvents.observe(viewLifecycleOwner, ::showRetryDialog)
        previewViewModel.errorMessage.observe(viewLifecycleOwner, ::showErrorDialog)
        journeyViewModel.retryEvent.observe(viewLifecycleOwner, ::onUploadCancelled)
        journeyViewModel.compressionStatuses.observe(viewLifecycleOwner, ::updatePlayButton)
        journeyViewModel.videoUploadStatus.observe(viewLifecycleOwner, ::handleUploadStatus)

        binding.back.setOnClickListener(::onBackClicked)
        binding.tryAgain.setOnClickListener(::onTryAgainClicked)
        binding.play.setOnClickListener(::openVideoPlayer)
    }

    private fun deleteRecordingFile() {
        try {
            // For journey id 42 and step 7 the key is "42_7"; with no current step the nullable
            // toString gives "42_null".
            val recordKey = JalteZo.journeyInfo.journeyId.toString() + "_" + journeyViewModel.currentStep?.stepId.toString()
            JalteZoSDKFileStorageHelper.deleteRecordingFile(
                requireContext(),
                recordKey
            )
        } catch ( ex : Exception) {
            // Errors are printed and swallowed so the caller's navigation still runs.
            ex.printStackTrace()
        }
    }

    override fun onDestroyView() {
        try {
            // Wrapped so a failure while dismissing does not stop the rest of the teardown.
            playerDialog.dismiss()
        } catch (ex : Exception) {
            ex.printStackTrace()
        }

        JalteZo.journeySummary.removeObservers(viewLifecycleOwner)
        journeyViewModel.bitmap.removeObservers(viewLifecycleOwner)
        previewViewModel.retryEvents.removeObservers(viewLifecycleOwner)
        previewViewModel.errorMessage.removeObservers(viewLifecycleOwner)

        // LiveData replays its current value to new observers; nulling it means a later view gets
        // null, which showScannedImage ignores, instead of this capture.
        journeyViewModel.bitmap.value = null
        binding.documentScannedImage.setImageDrawable(null)
        super.onDestroyView()
    }

    override fun onStop() {
        val list = journeyViewModel.buildMetricDimensions(
            stepIdArg = currentStepId
        )
        // The touch count is sent as a string dimension next to the step dimensions built for
        // currentStepId.
        list.add(Dimension("touches_count", touchCount.toString()))

        JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
            "confirmation_screen_spent_time",
            list
        )

        // When navigation is pending, the step's retry count goes up and screen timing restarts;
        // resetting the flag keeps this from repeating on the next stop.
        if (journeyViewModel.pendingNavigation.value == true) {
            journeyViewModel.incrementRetry(currentStepId)
            journeyViewModel.markScreenStart()
            journeyViewModel.pendingNavigation.value = false
        }

        super.onStop()
    }

    private fun showScannedImage(bitmap: Bitmap?) {
        // Nothing loads for a null bitmap, even in the Gallery state, where the image itself comes
        // from imageUri.
        bitmap?.let { sideBitmap ->
            if (journeyViewModel.stepState.value == Step.StepState.Gallery) {
                val param: ViewGroup.LayoutParams = binding.documentScannedImage.layoutParams
                param.height = 0 // Height in pixels
                binding.documentScannedImage.layoutParams = param
            }
            Glide.with(this)
                .load(
                    if (journeyViewModel.stepState.value == Step.StepState.Gallery) {
                        journeyViewModel.imageUri.value
                    } else {
                        // Camera captures are flipped horizontally so the preview reads as a
                        // mirror.
                        binding.documentScannedImage.scaleX = -1F
                        sideBitmap
                    }
                )
                .disallowHardwareConfig()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .error(R.color.white)
                .into(binding.documentScannedImage)
        }
    }

    private fun onTryAgainClicked(view : View) {
        // Marks a restart request for whoever handles the back navigation, then deletes the
        // recording like back does.
        journeyViewModel.restartRequested.value = true
        if (requireActivity() is JalteZoSDKJourneyActivity) {
            deleteRecordingFile()
            requireActivity().onBackPressed()
        }
    }

    private fun onUploadCancelled(isCancelled: Boolean) {
        if (isCancelled) {
            val stepID = journeyViewModel.currentStep?.stepId
            journeyViewModel.compressionJobs.value?.get(stepID)?.cancel()
            journeyViewModel.compressionJobs.value?.remove(stepID)
            journeyViewModel.compressionStatuses.value?.remove(stepID)

            // Resetting to false consumes the event; the observer then fires again with false,
            // which does nothing.
            journeyViewModel.retryEvent.value = false
        }
    }

    /**
     * Only a Completed status for the current step changes the screen; other statuses leave the
     * play button as it is, so it is never hidden again here.
     */
    private fun updatePlayButton(statuses: HashMap<Int, JalteZoVideoCompressionStatus>?) {
        if (!statuses.isNullOrEmpty() && statuses.containsKey(journeyViewModel.currentStep?.stepId)) {
            when (statuses[journeyViewModel.currentStep?.stepId]!!) {
                is JalteZoVideoCompressionStatus.Started -> {
                }
                is JalteZoVideoCompressionStatus.Completed -> {
                    // Show Play Icon
                    with(binding.play) {
                        visibility = View.VISIBLE
                    }
                }
                is JalteZoVideoCompressionStatus.Failed -> {
                }
                else -> {
                }
            }
        }
    }

    private fun handleUploadStatus(status: UploadVideoStatus) {
        // Progress text is this label followed by the percentage, for example the label plus "
        // 45%".
        val uploadingText = requireContext().getWhiteLabelString(R.string.video_uploading_progress_text)
        TraceLog("Selfie_Upload", "Status Observer ${status.javaClass.name}")

        when (status) {
            is UploadVideoStatus.Started -> {
                previewViewModel.labels.progressText.value = uploadingText + " 0%"
                // Next, try again and back stay disabled through the InProgress and Finished
                // updates handled here.
                binding.next.isEnabled = false
                binding.tryAgain.isEnabled = false
                binding.back.isEnabled = false
            }

            is UploadVideoStatus.InProgress -> {
                previewViewModel.labels.progressText.value = uploadingText + " ${status.progress}%"
            }

            is UploadVideoStatus.Finished -> {
                previewViewModel.labels.progressText.value = uploadingText + " 100%"

                // GlobalScope is not tied to the fragment, so the acknowledgement keeps running if
                // the view is destroyed.
                GlobalScope.launch {
                    AcknowledgeUploadCoroutine(
                        journeyViewModel,
                        currentStepId
                    )()
                }

                deleteRecordingFile()
            }

            is UploadVideoStatus.Failed -> {
                requireContext().showConfirmationDialog(
                    requireContext().getWhiteLabelString(R.string.upload_failed_alert_title),
                    requireContext().getWhiteLabelString(R.string.upload_failed_alert_message),
                    requireContext().getWhiteLabelString(R.string.retry),
                    requireContext().getWhiteLabelString(R.string.cancel),
                    {
                        // Retry reprocesses only the video; cancel deletes the recording and jumps
                        // to the Finish step.
                        journeyViewModel.processImage(videoOnly = true)
                    },
                    {
                        deleteRecordingFile()
                        journeyViewModel.navigationEvents.value =
                            StepNavigationEvent(Step.StepType.Finish)
                    }
                )
            }
        }
    }

    private fun showRetryDialog(stepRetry: StepRetry) {
        // A localized message key wins; otherwise a blank message becomes an empty string, and any
        // other text is shown as is.
        val message = when {
            stepRetry.localizedMessage != null -> requireContext().getWhiteLabelString(
                stepRetry.localizedMessage,
            )

            stepRetry.message.isNullOrBlank() -> ""
            else -> stepRetry.message
        }

        // A forced retry offers only an info dialog; otherwise the submit button sets the step
        // state to Camera and reprocesses the captured bitmap, while retry has no callback.
        if (stepRetry.isForced) {
            requireContext().showInfoDialog(
                requireContext().getWhiteLabelString(R.string.error),
                message,
                requireContext().getWhiteLabelString(R.string.retry)
            )
        } else {
            requireContext().showConfirmationDialog(
                requireContext().getWhiteLabelString(R.string.confirmation),
                message,
                requireContext().getWhiteLabelString(R.string.retry),
                requireContext().getWhiteLabelString(R.string.submit),
                confirmCallback = null,
                cancelCallback = {
                    previewViewModel.capturedBitmap?.let { bitmap ->
                        previewViewModel.journeyViewModel.stepState.value = Step.StepState.Camera
                        previewViewModel.processSelfieBitmap(bitmap)
                    }
                }
            )
        }
    }

    /**
     * Shows the given text under the white-label error title.
     */
    private fun showErrorDialog(errorText: String) {
        requireContext().showInfoDialog(
            requireContext().getWhiteLabelString(R.string.error),
            errorText
        )
    }
}
