/*
 * Builds the guidelines binding over a merge layout: mapBindings scans every merged root into a
 * one-slot array, and slot 0 is cast to the guideline.
 */
package com.jaltezo.sdk.databinding

import android.view.View
import androidx.constraintlayout.widget.Guideline
import androidx.databinding.DataBindingComponent

/**
 * The merged views of the layout (its guideline) become children of the including layout.
 * Nothing is bound.
 */
class JaltezoLayoutGuidelinesBindingImpl private constructor(
    bindingComponent: DataBindingComponent?,
    roots: Array<View>,
    bindings: Array<Any?>
) : JaltezoLayoutGuidelinesBinding(bindingComponent, roots[0], 0, bindings[0] as Guideline) {

    constructor(bindingComponent: DataBindingComponent?, roots: Array<View>) :
        this(bindingComponent, roots, mapBindings(bindingComponent, roots, 1, null, null))

    init {
        // Tags every merged root, not just the first, with this binding.
        setRootTag(roots)
    }
}
