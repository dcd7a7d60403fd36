/*
 * Shows a journey's steps as a sectioned list and launches the step the user taps. Each emission
 * of JalteZo.journeySummary keeps only front document sides and selfies. It copies each kept
 * step's selected document category from JalteZo.journeySteps and splits the steps into required
 * and optional sections. The flattened sections are then pushed into a StepsAdapter that is
 * created once. A tap looks the step up by id. NFC steps first check the device's NFC state. In
 * AUTO mode a step is run through the activity-scoped JourneyViewModel, otherwise
 * JalteZo.startStep launches it.
 */
package com.jaltezo.sdk.journey.menu

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.common.log.TraceLog
import com.jaltezo.common.util.JalteZoSDKDeviceUtils
import com.jaltezo.common.util.NFC_STATUS
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.JourneySummaryInternal
import com.jaltezo.sdk.data.models.SectionHeader
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepStatus
import com.jaltezo.sdk.databinding.FragmentMenuJaltezoSdkBinding
import com.jaltezo.sdk.journey.common.JourneyMode
import app.journey.JourneyViewModel
import app.ui.steps.StepsAdapter
import app.ui.steps.ThemedLoadingViewModel

class JalteZoSDKMenuFragment : Fragment() {

    /**
     * Assigned in onCreateView; touching it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: FragmentMenuJaltezoSdkBinding

    /**
     * Built lazily by setAdapter and reset to null when the summary becomes null, so the next
     * non-null summary builds a fresh adapter.
     */
    private var menuAdapter: StepsAdapter? = null

    private val viewModel: ThemedLoadingViewModel by viewModels()

    private val journeyViewModel: JourneyViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TraceLog(TAG, "onCreateView")
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_menu_jaltezo_sdk,
            container,
            false
        )
        // Lets bound LiveData in the layout update with this fragment's view lifecycle.
        binding.lifecycleOwner = viewLifecycleOwner

        return binding.root
    }

    val TAG = "MenuFragment"

    /**
     * The same list instance is handed to the adapter as sectionItemList, so it is cleared and
     * refilled in place rather than replaced.
     */
    private val sections: ArrayList<SectionHeader> = ArrayList()


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.jaltezoMenuRecyclerview.setHasFixedSize(true)
        binding.jaltezoMenuRecyclerview.layoutManager =
            LinearLayoutManager(requireActivity())

        val requiredTitle = context?.getWhiteLabelString(R.string.menu_status_required)
        val optionalTitle = context?.getWhiteLabelString(R.string.menu_status_optional)

        // Observing with the view lifecycle owner detaches the observer when the view is
        // destroyed.
        JalteZo.journeySummary.observe(viewLifecycleOwner) { journeySummary ->
            if (journeySummary == null) {
                menuAdapter = null
                binding.jaltezoMenuRecyclerview.adapter = null
                return@observe
            }
            // Runs before the sections are built so that menuAdapter exists when completedSteps
            // and flatItems are assigned below.
            setAdapter()
            TraceLog(TAG, "observer journeyInfo ${JalteZo.journeyInfo.journeyId}")
            val optionalSteps: ArrayList<JourneySummaryInternal.StepSummary> = ArrayList()
            val requiredSteps: ArrayList<JourneySummaryInternal.StepSummary> = ArrayList()
            sections.clear()

            journeySummary.stepSummaries?.forEach {
                // Only front sides and selfies get a menu entry; the finish step never does
                if (it.definition.stepType == Step.StepType.Finish
                ||  !(it.definition.documentSide == Step.DocumentSide.Front
                            || it.definition.stepType == Step.StepType.Selfie)) {
                    return@forEach
                }

                // Mutates the shared definition object in place; it becomes null when no journey
                // step has the same id.
                it.definition.selectedDocumentCategory = JalteZo.journeySteps?.firstOrNull { step ->
                    step.stepId == it.definition.stepId
                }?.selectedDocumentCategory


                // A null isOptional counts as required.
                if (it.definition.isOptional == true) {
                    optionalSteps.add(it)
                } else {
                    requiredSteps.add(it)
                }
            }

            // If stepsInProgress has no value, the adapter keeps whatever completedSteps it
            // already had.
            JalteZo.stepsInProgress.value.let {
                if (menuAdapter != null && it != null) {
                    menuAdapter?.completedSteps = it
                }
            }

            // With 3 required and 0 optional steps there is one untitled section. With 2 required
            // and 1 optional there are two titled sections. With 0 required and 2 optional there
            // is one untitled section of the optional steps. If both lists are empty, one empty
            // untitled section is added.
            if (optionalSteps.isEmpty()) {
                sections.add(SectionHeader(ArrayList(requiredSteps)))
            } else if (requiredSteps.isNotEmpty()) {
                sections.add(SectionHeader(ArrayList(requiredSteps), requiredTitle))
                sections.add(SectionHeader(ArrayList(optionalSteps), optionalTitle))
            } else {
                sections.add(SectionHeader(ArrayList(optionalSteps)))
            }

            menuAdapter?.apply {
                flatItems = ArrayList()
                // flattenItems turns the section list into the adapter's flat rows, and
                // notifyDataSetChanged redraws the whole list.
                flatItems = this.flattenItems(sections)
                this.notifyDataSetChanged()
            }
        }
    }

    /**
     * Counts a retry only when the step's earlier result was submitted and came back with error
     * feedback, meaning a failed attempt is being repeated.
     */
    private fun addAttemptIdIfRequired(stepToProcess: Step.ProcessingStep) {
        val result = JalteZo.journeySummary.value?.getResultByStepId(stepToProcess.stepId)
        if (result?.status == StepStatus.SUBMITTED && result.errorUserFeedbackTitle != null) {
            journeyViewModel.incrementRetry(stepToProcess.stepId)
        }
    }
    private fun checkNFCStatusAndProcessStep(stepToProcess: Step.ProcessingStep) {
        val nfcStatus = JalteZoSDKDeviceUtils.checkNFCStatus(requireContext())

        // Any status other than the three handled ones does nothing.
        when (nfcStatus) {
            NFC_STATUS.AVAILABLE -> {
                if (JalteZo.journeyMode == JourneyMode.AUTO) {
                    journeyViewModel.processStep(stepToProcess)
                } else {
                    // Outside AUTO mode the step is launched by its id as a string.
                    JalteZo.startStep(requireActivity(), stepToProcess.stepId.toString())
                }
            }

            NFC_STATUS.NOT_AVAILABLE -> {
                requireContext().showInfoDialog(
                    requireContext().getWhiteLabelString(R.string.error),
                    requireContext().getWhiteLabelString(R.string.nfc_document_error_no_nfc_available)
                )
            }

            NFC_STATUS.DISABLED -> {
                // Confirming the dialog opens the system NFC settings screen.
                requireContext().showInfoDialog(
                    requireContext().getWhiteLabelString(R.string.error),
                    requireContext().getWhiteLabelString(R.string.nfc_document_error_nfc_turned_off),
                    callback = {
                        startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
                    }
                )
            }

            else -> {}
        }
    }


    private fun setAdapter() {
        if (menuAdapter == null) {
            menuAdapter = StepsAdapter(
                context = requireActivity(),
                journeyId = JalteZo.journeyInfo.journeyId,
                primaryColor = viewModel.primaryBackgroundColor.value!!,
                sectionHeaderColor = viewModel.headerColor.value!!,
                detailColor = viewModel.detailColor.value!!,
                itemBackground = viewModel.bulletBackgroundColor.value!!,
                titleFontFamily = viewModel.fontFamilyTitle.value!!,
                detailsTextSize = requireContext().getWhiteLabelString(R.string.bullets_text_size_percent),
                detailsFontFamily = viewModel.fontFamily.value!!,
                sectionItemList = sections
            )

            // The listener receives the step id as a string, and toInt throws
            // NumberFormatException if it is not numeric.
            menuAdapter?.onStepClickListener = {
                val stepToProcess = JalteZo.journeySteps?.firstOrNull { step -> step.stepId == it.toInt() }
                if (stepToProcess?.nfcConfig?.performNFC == true) {
                    checkNFCStatusAndProcessStep(stepToProcess)
                } else {
                    if (JalteZo.journeyMode == JourneyMode.AUTO) {
                        stepToProcess?.let {
                            // Points the processed step at the last journey step's id before it is
                            // processed.
                            it.nextStepId = JalteZo.journeySteps!!.last().stepId
                            addAttemptIdIfRequired(it)
                            journeyViewModel.processStep(it, showErrorFeedback = true)
                        }
                    } else {
                        // In manual mode the raw id string is passed on even if no matching step
                        // was found. In AUTO mode an unmatched id does nothing.
                        JalteZo.startStep(requireActivity(), it)
                    }
                }
            }
        }
        // Attaches only when no adapter is set, which covers the first call and reattachment after
        // a null summary cleared it.
        if (binding.jaltezoMenuRecyclerview.adapter == null) {
            binding.jaltezoMenuRecyclerview.adapter = menuAdapter
        }
    }
}
