/*
 * Binds the step prompt screen to a JourneyViewModel. Setting the view model stores it and
 * requests a full rebind. executeBindings then registers five LiveData fields, copies their
 * current values into the prompt texts and the button states, and attaches click listeners that
 * call into the view model. The three buttons are private because the base class takes only slots
 * 1-7. mapBindings fills eleven slots, and slot 3 holds the step_progress binding.
 */
package com.jaltezo.sdk.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import app.journey.JourneyViewModel
import app.ui.binding.ViewBindings
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.sdk.R

/**
 * Shows the step's prompt (title and text) and its actions: the primary button (its text is the
 * view model's stepAction) opens the camera, skip skips the step, and gallery picks a file
 * instead; skip and gallery show only when the step allows them.
 */
class FragmentHomeJaltezoSdkBindingImpl private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : FragmentHomeJaltezoSdkBinding(
    bindingComponent,
    root,
    5,
    bindings[1] as ImageView,
    bindings[2] as TextView,
    bindings[3] as StepProgressBinding,
    bindings[4] as ImageView,
    bindings[5] as TextView,
    bindings[6] as TextView,
    bindings[7] as RecyclerView
) {

    /**
     * Slots 8-10 are kept here, outside the base class's public fields.
     */
    private val ready = bindings[8] as Button
    private val skip = bindings[9] as Button
    private val gallery = bindings[10] as Button

    constructor(bindingComponent: DataBindingComponent?, root: View) :
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, null))

    init {
        setRootTag(root)
        invalidateAll()
    }

    override fun setViewModel(viewModel: JourneyViewModel?) {
        mViewModel = viewModel
        invalidateAll()
    }

    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        // Only variable id 8 is accepted, the same id the other JourneyViewModel bindings here
        // use.
        if (variableId != 8) return false
        setViewModel(variable as JourneyViewModel?)
        return true
    }

    override fun executeBindings() {
        super.executeBindings()
        // Local fields 0-4 are the view model's userPromptTitle, userPrompt, stepAction, skipEnabled and allowFileUpload.
        val context = root.context
        val viewModel = mViewModel
        updateLiveDataRegistration(0, viewModel?.userPromptTitle)
        updateLiveDataRegistration(1, viewModel?.userPrompt)
        updateLiveDataRegistration(2, viewModel?.stepAction)
        updateLiveDataRegistration(3, viewModel?.skipEnabled)
        updateLiveDataRegistration(4, viewModel?.allowFileUpload)
        // The values are read only during this pass, so a text shows a newer value only after
        // another pass runs.
        stepInfoHeader.text = viewModel?.userPromptTitle?.value
        stepInfo.text = viewModel?.userPrompt?.value
        ready.text = viewModel?.stepAction?.value
        skip.text = context.getWhiteLabelString(R.string.skip)
        gallery.text = context.getWhiteLabelString(R.string.upload_from_gallery)
        with(ViewBindings) {
            skip.setGoneUnless(viewModel?.skipEnabled?.value)
            gallery.setGoneUnless(viewModel?.allowFileUpload?.value)
        }
        // Without a view model all three listeners are cleared. Each listener holds the instance
        // read at the start of this pass.
        ready.setOnClickListener(viewModel?.let { View.OnClickListener { viewModel.showCamera() } })
        skip.setOnClickListener(viewModel?.let { View.OnClickListener { viewModel.skipStep() } })
        gallery.setOnClickListener(viewModel?.let { View.OnClickListener { viewModel.showGallery() } })
    }

    companion object {
        private val sIncludes = ViewDataBinding.IncludedLayouts(11).apply {
            setIncludes(0, arrayOf("step_progress"), intArrayOf(3), intArrayOf(R.layout.step_progress))
        }
    }
}
