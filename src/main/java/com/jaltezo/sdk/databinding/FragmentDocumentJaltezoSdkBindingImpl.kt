/*
 * Binds the document capture screen to a DocumentViewModel. Setting the view model, directly or
 * through setVariable, stores it and asks for a full rebind. executeBindings then registers three
 * LiveData fields and copies their current values into the status text and into the visibility of
 * the capture and gallery buttons. It also attaches the gallery click. The gallery button is kept
 * as a private field because the base class receives every other mapped view. The views come from
 * mapBindings over twelve slots, and slot 11 holds the included guidelines binding.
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
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKGraphicOverlay

/**
 * Shows the capture status (the view model's placeholderText) under the document frame, the
 * capture button while the view model offers it, and the gallery button when the step allows
 * file upload.
 */
class FragmentDocumentJaltezoSdkBindingImpl private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : FragmentDocumentJaltezoSdkBinding(
    bindingComponent,
    root,
    3,
    bindings[0] as ConstraintLayout,
    bindings[1] as View,
    bindings[2] as JalteZoSDKGraphicOverlay,
    bindings[3] as View,
    bindings[4] as ImageView,
    bindings[5] as ImageView,
    bindings[6] as TextView,
    bindings[7] as TextView,
    bindings[8] as ImageView,
    bindings[10] as Button,
    bindings[11] as JaltezoLayoutGuidelinesBinding
) {

    /**
     * Slot 9 is held here instead of being passed to the base constructor, which receives slots
     * 0-8, 10 and 11.
     */
    private val gallery = bindings[9] as Button

    /**
     * Twelve slots cover indexes 0-11. sIncludes tells mapBindings that the included guidelines
     * layout sits inside slot 0 and that its binding goes to slot 11.
     */
    constructor(bindingComponent: DataBindingComponent?, root: View) :
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, null))

    init {
        setRootTag(root)
        invalidateAll()
    }

    override fun setDocumentViewModel(documentViewModel: DocumentViewModel?) {
        mDocumentViewModel = documentViewModel
        invalidateAll()
    }

    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        // Only variable id 1 is accepted. Any other id returns false, so the caller knows this
        // binding did not take the value.
        if (variableId != 1) return false
        setDocumentViewModel(variable as DocumentViewModel?)
        return true
    }

    override fun executeBindings() {
        super.executeBindings()
        // Local fields 0-2 are the view model's placeholderText and isPreviewVisible and the journey view model's allowFileUpload.
        val context = root.context
        val viewModel = mDocumentViewModel
        val journeyViewModel = viewModel?.journeyViewModel
        // Each call replaces the observer of one local field. A null LiveData, as when no view
        // model is set yet, drops the earlier registration. LiveData is only observed once a
        // lifecycle owner is set on the binding.
        updateLiveDataRegistration(0, viewModel?.placeholderText)
        updateLiveDataRegistration(1, viewModel?.isPreviewVisible)
        updateLiveDataRegistration(2, journeyViewModel?.allowFileUpload)
        cameraTitle.text = viewModel?.placeholderText?.value
        capture.text = context.getWhiteLabelString(R.string.capture_from_camera)
        gallery.text = context.getWhiteLabelString(R.string.camera_upload_button_text_android)
        with(ViewBindings) {
            capture.setGoneUnless(viewModel?.isPreviewVisible?.value)
            gallery.setGoneUnless(journeyViewModel?.allowFileUpload?.value)
        }
        // journeyViewModel was captured during this pass, so a tap reaches the instance read
        // above. With no view model the listener is cleared, and a tap does nothing.
        gallery.setOnClickListener(journeyViewModel?.let { View.OnClickListener { journeyViewModel.showGallery() } })
    }

    companion object {
        private val sIncludes = ViewDataBinding.IncludedLayouts(12).apply {
            setIncludes(
                0,
                arrayOf("jaltezo_layout_guidelines"),
                intArrayOf(11),
                intArrayOf(R.layout.jaltezo_layout_guidelines)
            )
        }
    }
}
