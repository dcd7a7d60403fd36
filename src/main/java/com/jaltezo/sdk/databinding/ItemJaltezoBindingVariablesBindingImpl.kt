/*
 * Tags the root with this binding and binds nothing, with localFieldCount 0 and no view mapping.
 */
package com.jaltezo.sdk.databinding

import android.view.View
import androidx.databinding.DataBindingComponent

/**
 * The layout has no views to bind.
 */
class ItemJaltezoBindingVariablesBindingImpl(bindingComponent: DataBindingComponent?, root: View) :
    ItemJaltezoBindingVariablesBinding(bindingComponent, root, 0) {

    init {
        setRootTag(root)
    }
}
