/*
 * Binds the error feedback screen. localFieldCount is 0 because nothing is observed, and
 * executeBindings only points the retake button at the current view model's retakeStep. Slot 0 of
 * the twelve mapped slots is not handed to the base class.
 */
package com.jaltezo.sdk.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.recyclerview.widget.RecyclerView
import app.journey.JourneyViewModel

/**
 * The retake button takes the step again; the fragment fills everything else.
 */
class FragmentErrorFeedbackJaltezoSdkBindingImpl private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : FragmentErrorFeedbackJaltezoSdkBinding(
    bindingComponent,
    root,
    0,
    bindings[1] as ImageView,
    bindings[2] as TextView,
    bindings[3] as LinearLayout,
    bindings[4] as ImageView,
    bindings[5] as ImageView,
    bindings[6] as ImageView,
    bindings[7] as ImageView,
    bindings[8] as TextView,
    bindings[9] as TextView,
    bindings[10] as RecyclerView,
    bindings[11] as Button
) {

    constructor(bindingComponent: DataBindingComponent?, root: View) :
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, null, null))

    init {
        setRootTag(root)
        invalidateAll()
    }

    override fun setViewModel(viewModel: JourneyViewModel?) {
        mViewModel = viewModel
        invalidateAll()
    }

    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        // Only variable id 8 is taken, and any other id returns false.
        if (variableId != 8) return false
        setViewModel(variable as JourneyViewModel?)
        return true
    }

    override fun executeBindings() {
        super.executeBindings()
        val viewModel = mViewModel
        // With no view model the listener is cleared, so retake does nothing. Each rebind replaces
        // the listener with one bound to the instance read just above.
        btnRetake.setOnClickListener(viewModel?.let { View.OnClickListener { viewModel.retakeStep() } })
    }
}
