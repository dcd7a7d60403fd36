/*
 * Builds the progress binding over a single root: mapBindings fills a two-slot array from it, and
 * the indicator taken from slot 1 goes to the base class.
 */
package com.jaltezo.sdk.databinding

import android.view.View
import androidx.databinding.DataBindingComponent
import com.google.android.material.progressindicator.LinearProgressIndicator

/**
 * Nothing is bound here: the screens that include the progress bar set it up themselves.
 */
class StepProgressBindingImpl private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : StepProgressBinding(bindingComponent, root, 0, bindings[1] as LinearProgressIndicator) {

    constructor(bindingComponent: DataBindingComponent?, root: View) :
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, null))

    init {
        // Ties the root view to this binding.
        setRootTag(root)
    }
}
