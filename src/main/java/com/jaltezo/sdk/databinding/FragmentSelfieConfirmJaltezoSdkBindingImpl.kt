/*
 * Binds the selfie confirmation screen to the labels object of a SelfieCaptureViewModel. Setting
 * the view model stores it and requests a full rebind. executeBindings registers the five label
 * LiveData fields and copies their values into the heading, the detail, the progress text and both
 * button texts. It hides the progress text when that text is empty and wires Next to submit. Slots
 * 4, 5 and 8 stay private, and slot 3 holds the step_progress include.
 */
package com.jaltezo.sdk.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import app.ui.selfie.SelfieCaptureViewModel
import app.ui.binding.ViewBindings
import com.jaltezo.sdk.R

/**
 * Shows the view model's labels (heading, detail, the session video's upload progress and the
 * button texts) and submits the selfie on Next.
 */
class FragmentSelfieConfirmJaltezoSdkBindingImpl private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : FragmentSelfieConfirmJaltezoSdkBinding(
    bindingComponent,
    root,
    5,
    bindings[1] as ImageView,
    bindings[2] as TextView,
    bindings[3] as StepProgressBinding,
    bindings[6] as ImageView,
    bindings[7] as ImageView,
    bindings[9] as Button,
    bindings[10] as Button
) {

    private val heading = bindings[4] as TextView
    private val detail = bindings[5] as TextView
    private val progressText = bindings[8] as TextView

    constructor(bindingComponent: DataBindingComponent?, root: View) :
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, null))

    init {
        setRootTag(root)
        invalidateAll()
    }

    override fun setViewModel(viewModel: SelfieCaptureViewModel?) {
        mViewModel = viewModel
        invalidateAll()
    }

    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        // Only variable id 8 is accepted, and any other id returns false.
        if (variableId != 8) return false
        setViewModel(variable as SelfieCaptureViewModel?)
        return true
    }

    override fun executeBindings() {
        super.executeBindings()
        // Local fields 0-4 are the labels' heading, detailLabel, progressText, recaptureLabel and nextLabel.
        val viewModel = mViewModel
        // labels is read once per pass. With a null view model every registration below is dropped
        // and every text is cleared.
        val labels = viewModel?.labels
        updateLiveDataRegistration(0, labels?.heading)
        updateLiveDataRegistration(1, labels?.detailLabel)
        updateLiveDataRegistration(2, labels?.progressText)
        updateLiveDataRegistration(3, labels?.recaptureLabel)
        updateLiveDataRegistration(4, labels?.nextLabel)
        heading.text = labels?.heading?.value
        detail.text = labels?.detailLabel?.value
        progressText.text = labels?.progressText?.value
        // The view shows only for a non-empty value. Null or "" give false and hide it, while any
        // text, even a single space, shows it.
        with(ViewBindings) { progressText.setGoneUnless(!labels?.progressText?.value.isNullOrEmpty()) }
        tryAgain.text = labels?.recaptureLabel?.value
        next.text = labels?.nextLabel?.value
        // tryAgain gets no listener here. Next's listener is cleared when there is no view model.
        next.setOnClickListener(viewModel?.let { View.OnClickListener { viewModel.submit() } })
    }

    companion object {
        private val sIncludes = ViewDataBinding.IncludedLayouts(11).apply {
            setIncludes(0, arrayOf("step_progress"), intArrayOf(3), intArrayOf(R.layout.step_progress))
        }
    }
}
