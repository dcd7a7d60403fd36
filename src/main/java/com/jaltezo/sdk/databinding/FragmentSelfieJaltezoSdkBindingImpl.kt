/*
 * Binds the selfie camera screen to a SelfieCaptureViewModel. Setting the view model stores it and
 * requests a full rebind. executeBindings registers six LiveData fields and copies the subtitle,
 * the instructions, the status and the gallery label into text views. It then sets the visibility
 * of the capture and gallery buttons and attaches the gallery click. Slots 5, 6, 7 and 9 are
 * private, the base class gets slots 1-4 and 8, and no include is mapped.
 */
package com.jaltezo.sdk.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import app.ui.binding.ViewBindings
import app.ui.selfie.SelfieCaptureViewModel
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.sdk.R
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKGraphicOverlay

/**
 * Shows the view model's sub title, the step's in-camera instructions and the capture status;
 * the capture button while capture is enabled, and the gallery button when it is available.
 */
class FragmentSelfieJaltezoSdkBindingImpl private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : FragmentSelfieJaltezoSdkBinding(
    bindingComponent,
    root,
    6,
    bindings[1] as JalteZoSDKGraphicOverlay,
    bindings[2] as ImageView,
    bindings[3] as ImageView,
    bindings[4] as TextView,
    bindings[8] as Button
) {

    private val subTitle = bindings[5] as TextView
    private val instructions = bindings[6] as TextView
    private val status = bindings[7] as TextView
    private val gallery = bindings[9] as Button

    constructor(bindingComponent: DataBindingComponent?, root: View) :
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, null, null))

    init {
        setRootTag(root)
        invalidateAll()
    }

    override fun setSelfieViewModel(selfieViewModel: SelfieCaptureViewModel?) {
        mSelfieViewModel = selfieViewModel
        invalidateAll()
    }

    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        // Unlike the JourneyViewModel bindings, this one accepts only variable id 7.
        if (variableId != 7) return false
        setSelfieViewModel(variable as SelfieCaptureViewModel?)
        return true
    }

    override fun executeBindings() {
        super.executeBindings()
        // Local fields 0-5 are the view model's selfieSubTitle, inCameraInstructions, statusText, captureEnabled, cameraUploadButtonText and galleryAvailable.
        val viewModel = mSelfieViewModel
        updateLiveDataRegistration(0, viewModel?.selfieSubTitle)
        updateLiveDataRegistration(1, viewModel?.inCameraInstructions)
        updateLiveDataRegistration(2, viewModel?.statusText)
        updateLiveDataRegistration(3, viewModel?.captureEnabled)
        updateLiveDataRegistration(4, viewModel?.cameraUploadButtonText)
        updateLiveDataRegistration(5, viewModel?.galleryAvailable)
        subTitle.text = viewModel?.selfieSubTitle?.value
        instructions.text = viewModel?.inCameraInstructions?.value
        status.text = viewModel?.statusText?.value
        // The capture label is a white-label string, not LiveData. It is rewritten on every pass
        // but does not depend on the view model.
        capture.text = root.context.getWhiteLabelString(R.string.capture_from_camera)
        gallery.text = viewModel?.cameraUploadButtonText?.value
        with(ViewBindings) {
            capture.setGoneUnless(viewModel?.captureEnabled?.value)
            gallery.setGoneUnless(viewModel?.galleryAvailable?.value)
        }
        // journeyViewModel is read when the button is tapped, not during this pass, so a tap
        // reaches whatever journey view model the selfie view model holds at that moment. With no
        // view model the listener is cleared. The capture button gets no listener here.
        gallery.setOnClickListener(viewModel?.let { View.OnClickListener { viewModel.journeyViewModel.showGallery() } })
    }
}
