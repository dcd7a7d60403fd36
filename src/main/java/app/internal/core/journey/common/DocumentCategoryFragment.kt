/*
 * A screen that lists the document categories the current step allows, taken from the step's
 * manual selection config. The list is published through the shared JourneyViewModel and shown by
 * an ItemBindingAdapter. A click stores the chosen category in the view model and enables Next.
 * Next copies that category onto the step and moves to the prompt or the camera state.
 */
package app.internal.core.journey.common

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import app.adapter.binding.ItemBindingAdapter
import app.adapter.listener.ItemClickListener
import app.jaltezo.ui.BindingFragment
import app.journey.JourneyViewModel
import app.journey.nav.StepNavigationEvent
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.DocumentCategory
import com.jaltezo.sdk.data.models.DocumentCategoryType
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.databinding.FragmentDocumentCategoryJaltezoSdkBinding

/**
 * The choice of the document category of a front-side document step; Next goes on to the step's
 * prompt, or to its camera when the prompt is skipped.
 */
internal class DocumentCategoryFragment :
    BindingFragment<FragmentDocumentCategoryJaltezoSdkBinding>(FragmentDocumentCategoryJaltezoSdkBinding::inflate),
    ItemClickListener<DocumentCategory> {

    /**
     * Scoped to the activity, so the selection and the category list are shared with the journey's
     * other screens.
     */
    private val viewModel: JourneyViewModel by activityViewModels()
    private val adapter = ItemBindingAdapter(R.layout.document_list_item, this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val step = viewModel.currentStep ?: return
        binding.documentCategories.adapter = adapter
        // A negative selectedPosition means no row is chosen, and Next then stays disabled until
        // onItemClick enables it.
        binding.next.isEnabled = adapter.selectedPosition >= 0
        binding.back.setOnClickListener { requireActivity().onBackPressed() }
        binding.next.setOnClickListener { onNext(step) }

        // The step's config keys its categories by their type codes (ps, id, dl, rp); without a
        // config every category is offered.
        val configs = step.documentCategorySelection?.manualSelectionConfig?.documentCategories
        // Categories keep the enum's declared order. For example, if the config enables a single
        // type code with 2 sides, the list holds just that category with sidesCount 2. Without a
        // config, every category has a null sidesCount.
        viewModel.documentCategories.value = DocumentCategoryType.values()
            .filter { configs == null || configs[it.type]?.isEnabled == true }
            .mapTo(ArrayList()) { toCategory(it, configs?.get(it.type)?.documentSidesCount) }
        // Each change replaces the whole list, so every row rebinds.
        viewModel.documentCategories.observe(viewLifecycleOwner) {
            adapter.items = it
            adapter.notifyDataSetChanged()
        }
    }

    private fun toCategory(type: DocumentCategoryType, sidesCount: Int?): DocumentCategory {
        // The when must cover every category type, so a new enum value fails to compile until it
        // gets a name and an icon here.
        val (name, image) = when (type) {
            DocumentCategoryType.Passport -> R.string.document_screen_passport to R.drawable.ic_document_passport
            DocumentCategoryType.IDCard -> R.string.document_screen_identity_card to R.drawable.ic_document_id_card
            DocumentCategoryType.DrivingLicense -> R.string.document_screen_driving_license to R.drawable.ic_document_driving_license
            DocumentCategoryType.ResidencePermit -> R.string.document_screen_residence_permit to R.drawable.ic_document_residence_permit
        }
        return DocumentCategory(requireContext().getWhiteLabelString(name), image, null, type, sidesCount)
    }

    private fun onNext(step: Step.ProcessingStep) {
        // Copies the view model's chosen category onto the step itself.
        step.selectedDocumentCategory = viewModel.selectedDocumentCategory.value
        // The states that follow the category in processStep's order
        val next = if (viewModel.skipPromptScreen.value != true && !viewModel.isStepSubmitted(step))
            Step.StepState.Prompt else Step.StepState.Camera
        // The prompt is skipped and the camera state comes next when the step has already been
        // submitted or when skipPromptScreen is set to true.
        viewModel.navigationEvents.value = StepNavigationEvent(step.stepType, listOf(next))
    }

    override fun onItemClick(view: View, position: Int, item: DocumentCategory, previousPosition: Int) {
        viewModel.selectedDocumentCategory.value = item
        binding.next.isEnabled = true
        // The adapter moves its selection here after this call; both rows rebind to show it
        if (previousPosition >= 0) adapter.notifyItemChanged(previousPosition)
        adapter.notifyItemChanged(position)
    }

    /**
     * A long press selects the row just as a click does.
     */
    override fun onItemLongClick(view: View, position: Int, item: DocumentCategory, previousPosition: Int) =
        onItemClick(view, position, item, previousPosition)
}
