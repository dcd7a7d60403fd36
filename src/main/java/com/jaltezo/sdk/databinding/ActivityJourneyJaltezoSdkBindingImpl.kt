/*
 * Ties a loading overlay to the view model. Its visibility follows isLoading and its text follows
 * loadingMessage, and both are observed, so a change to either reruns the pass.
 */
package com.jaltezo.sdk.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import app.journey.JourneyViewModel
import app.ui.binding.ViewBindings

/**
 * Shows the view model's progress indicator, with its message, over the step screens.
 */
class ActivityJourneyJaltezoSdkBindingImpl private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : ActivityJourneyJaltezoSdkBinding(bindingComponent, root, 2) {

    private val loader = bindings[1] as View
    private val loaderMessage = bindings[2] as TextView

    constructor(bindingComponent: DataBindingComponent?, root: View) :
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, null))

    init {
        setRootTag(root)
        invalidateAll()
    }

    override fun setViewModel(viewModel: JourneyViewModel?) {
        mViewModel = viewModel
        invalidateAll()
    }

    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        if (variableId != 8) return false
        setViewModel(variable as JourneyViewModel?)
        return true
    }

    override fun executeBindings() {
        super.executeBindings()
        // Local fields 0 and 1 are the view model's isLoading and loadingMessage.
        val viewModel = mViewModel
        // Slots 0 and 1 must stay below the count of 2 passed to the parent constructor.
        updateLiveDataRegistration(0, viewModel?.isLoading)
        updateLiveDataRegistration(1, viewModel?.loadingMessage)
        // With no view model, setGoneUnless receives null rather than a Boolean.
        with(ViewBindings) { loader.setGoneUnless(viewModel?.isLoading?.value) }
        // A null message clears the text.
        loaderMessage.text = viewModel?.loadingMessage?.value
    }
}
