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

    override fun invalidateAll() {}

    override fun hasPendingBindings() = false

    override fun setVariable(variableId: Int, variable: Any?) = false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun executeBindings() {}
}
