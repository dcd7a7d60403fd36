/*
 * Maps one view slot, casts slot 0 to RecyclerView for the base class and tags the root. With
 * localFieldCount 0 nothing is observed, and this class never requests a rebind.
 */
package com.jaltezo.sdk.databinding

import android.view.View
import androidx.databinding.DataBindingComponent
import androidx.recyclerview.widget.RecyclerView

/**
 * Nothing is bound here: the menu fragment fills the list.
 */
class FragmentMenuJaltezoSdkBindingImpl private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : FragmentMenuJaltezoSdkBinding(bindingComponent, root, 0, bindings[0] as RecyclerView) {

    constructor(bindingComponent: DataBindingComponent?, root: View) :
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, null, null))

    init {
        setRootTag(root)
    }
}
