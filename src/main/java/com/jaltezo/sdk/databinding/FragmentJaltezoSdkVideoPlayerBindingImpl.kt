/*
 * Maps four view slots and passes slots 1-3 to the base class. With localFieldCount 0 and no
 * executeBindings override, nothing is observed or bound.
 */
package com.jaltezo.sdk.databinding

import android.view.TextureView
import android.view.View
import android.widget.ImageView
import androidx.databinding.DataBindingComponent
import app.journey.JourneyViewModel

/**
 * Nothing is bound: the player fragment drives its views itself.
 */
class FragmentJaltezoSdkVideoPlayerBindingImpl private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : FragmentJaltezoSdkVideoPlayerBinding(
    bindingComponent,
    root,
    0,
    bindings[1] as TextureView,
    bindings[2] as ImageView,
    bindings[3] as ImageView
) {

    constructor(bindingComponent: DataBindingComponent?, root: View) :
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, null))

    /**
     * Neither init nor setViewModel requests a rebind, so setting the view model only stores it.
     */
    init {
        setRootTag(root)
    }

    override fun setViewModel(viewModel: JourneyViewModel?) {
        mViewModel = viewModel
    }

    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        // Only variable id 8 is accepted, and any other id returns false.
        if (variableId != 8) return false
        setViewModel(variable as JourneyViewModel?)
        return true
    }
}
