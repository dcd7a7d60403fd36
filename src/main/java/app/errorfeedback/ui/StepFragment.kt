/*
 * Shows one journey step: title, optional progress bar, image, and either a bullet list or plain
 * detail text, all read from the activity-scoped JourneyViewModel. onViewCreated either turns a
 * finish step into a navigation event or wires LiveData observers, whose callbacks re-read
 * viewModel.currentStep. onStart and onStop bracket a visit, and in AUTO mode the stop logs time
 * spent together with the touch count.
 */
package app.errorfeedback.ui

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.jaltezo.common.extensions.getWLThemeComponent
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.JourneySummaryInternal
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.databinding.FragmentHomeJaltezoSdkBinding
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.sdk.journey.common.JourneyMode
import app.jaltezo.ui.BindingFragment
import app.journey.JourneyViewModel
import app.journey.nav.StepNavigationEvent

class StepFragment : BindingFragment<FragmentHomeJaltezoSdkBinding>(BindingInflaterFunction) {

    /**
     * Scoped to the hosting activity, so other fragments of that activity share this step state
     * and navigationEvents.
     */
    val viewModel: JourneyViewModel by activityViewModels()

    /**
     * Captured once in onViewCreated for the onStop metric; stays -1 for a finish step or when
     * stepId had no value.
     */
    private var currentStepId: Int = -1

    /**
     * The title comes from currentStep, and an empty string is shown when it has none.
     */
    private fun bindStepTitle(stepId: Int?) {
        binding.stepTitle.text = viewModel.currentStep?.clientStepTitle ?: ""
        // The progress bar is only kept on the last step of a multi-step journey
        if (!viewModel.showStepProgressBar || JalteZo.journeySteps?.size ?: 0 <= 1 || viewModel.currentStep?.nextStepId != null) {
            // A null journeySteps counts as zero steps, so it also hides the bar.
            binding.progressView.root.visibility = View.GONE
            return
        }
        // Otherwise the bar is redrawn on every journey summary change while this view lives.
        JalteZo.journeySummary.observe(viewLifecycleOwner) { summary ->
            bindProgress(summary)
        }
    }

    private fun observeViewModel() {
        // Tied to the view lifecycle, so the callbacks stop once the view is destroyed.
        viewModel.stepId.observe(viewLifecycleOwner, ::bindStepTitle)
        viewModel.imageUrl.observe(viewLifecycleOwner, ::loadStepImage)
        viewModel.userPrompt.observe(viewLifecycleOwner, ::bindStepInfo)
    }

    override fun onStart() {
        super.onStart()
        viewModel.markScreenStart()
        // Cleared on each start so that onStop adds media_source only if it was set during this
        // visit.
        viewModel.stepMetadata.mediaSource = ""
    }

    override fun onStop() {
        super.onStop()

        // Only AUTO journeys log time on screen; other modes log nothing here.
        if (JalteZo.journeyMode == JourneyMode.AUTO) {

            val dimensions = viewModel.buildMetricDimensions(
                false,
                stepIdArg = currentStepId
            )

            if (viewModel.stepMetadata.mediaSource.isNotEmpty()) {
                dimensions.add(Dimension("media_source", viewModel.stepMetadata.mediaSource))
            }
            dimensions.add(Dimension("touches_count", touchCount.toString()))

            JalteZoSDKMetricLogger.logTimeElapsedMetricEvent(
                "step_screen_spent_time",
                dimensions
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.viewModel = viewModel

        // A finish step requests Finish navigation and returns before the touch counter, observers
        // and back button are set up.
        if (viewModel.isFinishStep) {
            viewModel.navigationEvents.value = StepNavigationEvent(Step.StepType.Finish)
            return
        }

        currentStepId = viewModel.stepId.value ?: -1

        initTouchCounter(view)

        observeViewModel()

        binding.back.setOnClickListener(::onBackClicked)
    }

    /**
     * A null summary leaves the bar unchanged. Missing counts fall back to 0, so 2 of 5 completed
     * gives max 5 and progress 2.
     */
    private fun bindProgress(summary: JourneySummaryInternal?) {
        summary?.let {
            binding.progressView.let { view ->
                view.stepProgressBar.max = summary.journeyDefinition?.totalSteps ?: 0
                view.stepProgressBar.setIndicatorColor(viewModel.progressBarFillColor.value ?: 0)
                view.stepProgressBar.trackColor = viewModel.progressBarTrackColor.value ?: 0
                view.stepProgressBar.setProgress(summary.journeyResult?.completedSteps ?: 0)
            }
        }
    }

    private fun bindStepInfo(stepInfo: CharSequence?) {
        // Content comes from currentStep, and nothing is bound while it is null.
        val step = viewModel.currentStep ?: return

        val bulletsSize = step.bullets?.items?.size ?: 0
        // With at least one bullet item, the RecyclerView replaces the plain text view.
        if (bulletsSize > 0) {
            binding.stepInfoBullets.visibility = View.VISIBLE
            binding.stepInfo.visibility = View.GONE

            binding.stepInfoBullets.setHasFixedSize(true)
            binding.stepInfoBullets.layoutManager = LinearLayoutManager(requireActivity())
            val bulletImageUrl = requireContext().getWLThemeComponent(
                R.string.bullet_image_url_dark,
                R.string.bullet_image_url_light
            )

            val adapter = BulletListAdapter(
                context = requireContext(),
                items = step.bullets!!.items!!,
                bullet = requireContext().getWhiteLabelString(R.string.bullet_symbol),
                bulletLtrLink = bulletImageUrl,
                bulletRtlLink = bulletImageUrl,
                detailColor = viewModel.detailColor.value!!,
                bulletBackground = viewModel.bulletBackgroundColor.value!!,
                detailsTextSize = requireContext().getWhiteLabelString(R.string.bullets_text_size_percent),
                detailsFontFamily = viewModel.fontFamily.value!!,
                bulletDrawable = R.drawable.ic_bullet
            )
            binding.stepInfoBullets.adapter = adapter
        } else {
            binding.stepInfoBullets.visibility = View.GONE
            binding.stepInfo.visibility = View.VISIBLE

            // Side alignment gives START. Bullets are empty here, so any other alignment gives
            // CENTER.
            binding.stepInfo.gravity =
                if (step.detailsFormat?.textAlignment != Step.TextAlignment.Side) {
                    if ((step.bullets?.items?.size ?: 0) > 0) Gravity.START else Gravity.CENTER
                } else {
                    Gravity.START
                }

        }

        binding.stepInfoHeader.gravity =
            if (step.titleFormat?.textAlignment == Step.TextAlignment.Side) Gravity.START else Gravity.CENTER
    }

    /**
     * Requires the host to be a JalteZoSDKJourneyActivity, whose onBackPressed handles the click.
     */
    private fun onBackClicked(view: View) {
        (requireActivity() as JalteZoSDKJourneyActivity).onBackPressed()
    }

    /**
     * Loads fit-centred as a software bitmap; a failed load shows the white colour resource.
     */
    private fun loadStepImage(imageUrl: String?) {
        Glide.with(this)
            .load(imageUrl)
            .fitCenter()
            .disallowHardwareConfig()
            .error(R.color.white)
            .into(binding.stepImage)
    }
}
