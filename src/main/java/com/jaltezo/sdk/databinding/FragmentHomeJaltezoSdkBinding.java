/*
 * Declares the views of the step prompt layout and its JourneyViewModel variable; the subclass
 * does the binding. The views include progressView, the binding of an included step_progress
 * layout. inflate creates the layout with the default binding component.
 */
package com.jaltezo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import app.journey.JourneyViewModel;
import com.jaltezo.sdk.R;

/**
 * Binding of fragment_home_jaltezo_sdk: a step's prompt, shown before its capture.
 */
public abstract class FragmentHomeJaltezoSdkBinding extends JalteZoViewDataBinding {
  public final ImageView back;
  public final TextView stepTitle;
  /**
   * This is a nested binding rather than a View, so the step_progress include is bound separately
   * and reached through this field.
   */
  public final StepProgressBinding progressView;
  public final ImageView stepImage;
  public final TextView stepInfoHeader;
  public final TextView stepInfo;
  public final RecyclerView stepInfoBullets;
  /**
   * Holds the last view model passed to setViewModel; it is null until then.
   */
  protected JourneyViewModel mViewModel;

  protected FragmentHomeJaltezoSdkBinding(Object bindingComponent, View root, int localFieldCount,
      ImageView back, TextView stepTitle, StepProgressBinding progressView, ImageView stepImage,
      TextView stepInfoHeader, TextView stepInfo, RecyclerView stepInfoBullets) {
    super(bindingComponent, root, localFieldCount);
    this.back = back;
    this.stepTitle = stepTitle;
    this.progressView = progressView;
    this.stepImage = stepImage;
    this.stepInfoHeader = stepInfoHeader;
    this.stepInfo = stepInfo;
    this.stepInfoBullets = stepInfoBullets;
  }

  public abstract void setViewModel(JourneyViewModel viewModel);

  public JourneyViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Returns the binding created for the layout. When attachToRoot is false, the view is not added
   * to root.
   */
  public static FragmentHomeJaltezoSdkBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_home_jaltezo_sdk, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
