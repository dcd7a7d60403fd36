package app.ui.steps

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import app.jaltezo.ui.BindingFragment
import app.jaltezo.ui.JourneyActivity
import app.journey.JourneyViewModel
import app.journey.nav.StepNavigationEvent
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepStatus
import com.jaltezo.sdk.databinding.FragmentStepsMenuJaltezoSdkBinding

internal class StepsMenuFragment : BindingFragment<FragmentStepsMenuJaltezoSdkBinding>(
    FragmentStepsMenuJaltezoSdkBinding::inflate
) {
    private val viewModel: JourneyViewModel by activityViewModels()

    private var isJourneyCompleted : Boolean = false
    private var isFinishRequested : Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.viewModel = viewModel

        // Reset on every view creation, because the fragment instance can outlive its view.
        isJourneyCompleted = false
        initTouchCounter(view)

        // toggle exit button visibility
        JalteZo.journeySummary.observe(viewLifecycleOwner) {
            // The exit button shows only when a journey result exists and allows continuing later.
            binding.imgExit.visibility =
                if (it?.journeyResult != null && it.journeyResult!!.allowContinueLater)
                    View.VISIBLE
                else View.GONE
        }

        JalteZo.isAllowFinish.observe(viewLifecycleOwner) {
            // A null value counts as not allowed.
            binding.ok.isEnabled = it == true
        }

        viewModel.journeyCompletedEvent.observe(viewLifecycleOwner) {
            // The flag is set before logging so the metric records complete_journey, and so onStop
            // does not log a second time.
            isJourneyCompleted = true
            logMenuMetrics()
            viewModel.navigationEvents.value = StepNavigationEvent(Step.StepType.Finish,listOf(Step.StepState.Finish))
        }

        viewModel.remoteResponses.observe(viewLifecycleOwner) {
            // This flag makes the metric record interrupt_journey and suppresses the later log in
            // onStop.
            isFinishRequested = true
            logMenuMetrics()
            viewModel.navigationEvents.value = StepNavigationEvent(Step.StepType.Finish,listOf(Step.StepState.Finish))
        }
    }

    /**
     * Priority: a completed journey first, then a cancelled journey or the current step's state,
     * and only then a finish request.
     */
    private fun logMenuMetrics() {
        val dimensions = viewModel.buildMetricDimensions(false)
        if (isJourneyCompleted) {
            dimensions.add(Dimension("user_action","complete_journey"))
        } else if (!isFinishRequested) {
            val activity = this.activity as JourneyActivity?
            if (activity != null && activity.isCancelled) {
                dimensions.add(Dimension("cancel_type","user_journey_cancel"))
            } else {
                val step = JalteZo.journeySummary.value?.getResultByStepId(viewModel.stepId.value ?: -1)
                if (step != null) {
                    // A null or NOT_SUBMITTED status counts as new. Any other status counts as a
                    // retry and adds its error code.
                    dimensions.add(Dimension("step_status",if (step.status == null || step.status == StepStatus.NOT_SUBMITTED) "not_started" else "processed_with_error"))
                    dimensions.add(Dimension("user_action",if (step.status == null || step.status == StepStatus.NOT_SUBMITTED) "step_new" else "step_retry"))
                    if (step.status != null && step.status != StepStatus.NOT_SUBMITTED) {
                        dimensions.add(Dimension("user_error_code",step.errorUserFeedbackCode))
                    }
                }
            }
        } else {
            dimensions.add(Dimension("user_action","interrupt_journey"))
        }
        // Reflects the done button's state at the moment of logging.
        dimensions.add(Dimension("is_done_button_enabled",if (binding.ok.isEnabled) "1" else "0"))
        dimensions.add(Dimension("touches_count",touchCount.toString()))
        JalteZoSDKMetricLogger.logTimeElapsedMetricEvent("menu_screen_spent_time",dimensions)
    }

    override fun onStart() {
        super.onStart()
        viewModel.markScreenStart()
    }

    override fun onStop() {
        super.onStop()
        // Skipped when a completion or finish event has already logged this screen.
        if (!isJourneyCompleted && !isFinishRequested) {
            logMenuMetrics()
        }
    }

}
