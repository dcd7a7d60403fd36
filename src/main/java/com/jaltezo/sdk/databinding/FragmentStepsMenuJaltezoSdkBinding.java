/*
 * Declares the steps menu's public views, the exit icon and the Done button, and a
 * JourneyViewModel variable. The header and description stay private to the subclass. inflate
 * creates the layout with the default binding component.
 */
package com.jaltezo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import app.journey.JourneyViewModel;
import com.jaltezo.sdk.R;

/**
 * Binding of fragment_steps_menu_jaltezo_sdk: the steps menu: the step list, Done and continue later.
 */
public abstract class FragmentStepsMenuJaltezoSdkBinding extends JalteZoViewDataBinding {
  public final ImageView imgExit;
  public final Button ok;
  /**
   * Null until setViewModel runs.
   */
  protected JourneyViewModel mViewModel;

  protected FragmentStepsMenuJaltezoSdkBinding(Object bindingComponent, View root, int localFieldCount,
      ImageView imgExit, Button ok) {
    super(bindingComponent, root, localFieldCount);
    this.imgExit = imgExit;
    this.ok = ok;
  }

  public abstract void setViewModel(JourneyViewModel viewModel);

  public JourneyViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Returns the binding. root is added to only when attachToRoot is true.
   */
  public static FragmentStepsMenuJaltezoSdkBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_steps_menu_jaltezo_sdk, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
