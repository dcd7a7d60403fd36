/*
 * Declares a binding with no view fields and no variable; it only passes its arguments to the base
 * class.
 */
package com.jaltezo.sdk.databinding;

import android.view.View;

/**
 * Binding of item_jaltezo_binding_variables: a layout without views of its own.
 */
public abstract class ItemJaltezoBindingVariablesBinding extends JalteZoViewDataBinding {
  protected ItemJaltezoBindingVariablesBinding(Object bindingComponent, View root, int localFieldCount) {
    super(bindingComponent, root, localFieldCount);
  }
}
