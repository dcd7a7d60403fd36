/*
 * Declares the single view of the step list layout, a RecyclerView that the subclass's constructor
 * sets once. This binding has no variable, no view model and no inflate method.
 */
package com.jaltezo.sdk.databinding;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Binding of fragment_menu_jaltezo_sdk: the list of the journey's steps.
 */
public abstract class FragmentMenuJaltezoSdkBinding extends JalteZoViewDataBinding {
  public final RecyclerView jaltezoMenuRecyclerview;

  protected FragmentMenuJaltezoSdkBinding(Object bindingComponent, View root, int localFieldCount,
      RecyclerView jaltezoMenuRecyclerview) {
    super(bindingComponent, root, localFieldCount);
    this.jaltezoMenuRecyclerview = jaltezoMenuRecyclerview;
  }
}
