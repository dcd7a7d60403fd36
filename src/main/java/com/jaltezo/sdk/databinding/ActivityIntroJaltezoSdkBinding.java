/*
 * Exposes the intro layout's bullet list and start button to the screen's code, and holds the
 * IntroViewModel that the implementation binds into the views. Callers build it through inflate,
 * and the subclass supplies setViewModel.
 */
package com.jaltezo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import app.intro.IntroViewModel;
import com.jaltezo.sdk.R;

/**
 * Binding of activity_intro_jaltezo_sdk: the intro screen: welcome texts, the bullets of what the journey needs and the start button.
 */
public abstract class ActivityIntroJaltezoSdkBinding extends JalteZoViewDataBinding {
  public final RecyclerView introBullets;
  public final Button start;
  /**
   * The implementation's setViewModel writes this and then schedules a rebind. getViewModel
   * returns it as last set, or null before that.
   */
  protected IntroViewModel mViewModel;

  protected ActivityIntroJaltezoSdkBinding(Object bindingComponent, View root, int localFieldCount,
      RecyclerView introBullets, Button start) {
    super(bindingComponent, root, localFieldCount);
    this.introBullets = introBullets;
    this.start = start;
  }

  public abstract void setViewModel(IntroViewModel viewModel);

  public IntroViewModel getViewModel() {
    return mViewModel;
  }

  public static ActivityIntroJaltezoSdkBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated view is added to root at once. With false, root only
    // supplies layout parameters.
    return ViewDataBinding.inflateInternal(inflater, R.layout.activity_intro_jaltezo_sdk, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
