/*
 * Fills the confirm screen: four white-label texts, the quality note's text and visibility from
 * the journey view model, and a Next click that calls submit on the DocumentViewModel. The note's
 * text and isBusy are observed, so a change to either reruns the pass, and the other texts are
 * rewritten each time.
 */
package com.jaltezo.sdk.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import app.capture.quality.DocumentViewModel
import app.ui.binding.ViewBindings
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.sdk.R

/**
 * Sets the white-label texts of the confirmation, shows the quality check's note while the
 * captured image is judged not good, and submits the capture on Next.
 */
class FragmentDocumentConfirmJaltezoSdkBindingImpl private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : FragmentDocumentConfirmJaltezoSdkBinding(
    bindingComponent,
    root,
    2,
    bindings[1] as ImageView,
    bindings[2] as TextView,
    bindings[3] as StepProgressBinding,
    bindings[6] as ImageView,
    bindings[8] as Button,
    bindings[9] as Button,
    bindings[0] as ConstraintLayout
) {

    /**
     * Indices 4, 5 and 7 stay private. Index 0 is the root, passed up as contentParent, and index
     * 3 holds the included progress binding.
     */
    private val header = bindings[4] as TextView
    private val detail = bindings[5] as TextView
    private val qualityNote = bindings[7] as TextView

    constructor(bindingComponent: DataBindingComponent?, root: View) :
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, null))

    init {
        setRootTag(root)
        invalidateAll()
    }

    override fun setViewModel(viewModel: DocumentViewModel?) {
        mViewModel = viewModel
        invalidateAll()
    }

    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        if (variableId != 8) return false
        setViewModel(variable as DocumentViewModel?)
        return true
    }

    override fun executeBindings() {
        super.executeBindings()
        // Local fields 0 and 1 are the journey view model's document quality note and isBusy.
        val context = root.context
        val viewModel = mViewModel
        val journeyViewModel = viewModel?.journeyViewModel
        header.text = context.getWhiteLabelString(R.string.document_confirm_header)
        detail.text = context.getWhiteLabelString(R.string.document_confirm_detail)
        tryAgain.text = context.getWhiteLabelString(R.string.recapture_document)
        next.text = context.getWhiteLabelString(R.string.next)
        // With no view model both slots get null, which drops any earlier observation.
        updateLiveDataRegistration(0, journeyViewModel?.getDocumentQualityNote())
        updateLiveDataRegistration(1, journeyViewModel?.isBusy)
        qualityNote.text = journeyViewModel?.getDocumentQualityNote()?.value
        // Visibility follows isBusy's value, not whether a note exists, so text and visibility
        // change independently.
        with(ViewBindings) { qualityNote.setGoneUnless(journeyViewModel?.isBusy?.value) }
        // With no view model the listener is set to null, removing any earlier one.
        next.setOnClickListener(viewModel?.let { View.OnClickListener { viewModel.submit() } })
    }

    companion object {
        private val sIncludes = ViewDataBinding.IncludedLayouts(10).apply {
            // The include sits under the view in slot 0, and its binding goes into slot 3 of the
            // ten.
            setIncludes(0, arrayOf("step_progress"), intArrayOf(3), intArrayOf(R.layout.step_progress))
        }
    }
}
