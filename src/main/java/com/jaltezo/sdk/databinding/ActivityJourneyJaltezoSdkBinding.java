/*
 * Holds the journey screen's JourneyViewModel for its layout. It exposes no views itself, and the
 * implementation supplies setViewModel, which rebinds on each call.
 */
package com.jaltezo.sdk.databinding;

import android.view.View;
import app.journey.JourneyViewModel;

/**
 * Binding of activity_journey_jaltezo_sdk: the journey activity: the host of the step screens and the progress indicator over them.
 */
public abstract class ActivityJourneyJaltezoSdkBinding extends JalteZoViewDataBinding {
  protected JourneyViewModel mViewModel;

  protected ActivityJourneyJaltezoSdkBinding(Object bindingComponent, View root, int localFieldCount) {
    super(bindingComponent, root, localFieldCount);
  }

  public abstract void setViewModel(JourneyViewModel viewModel);

  public JourneyViewModel getViewModel() {
    return mViewModel;
  }
}
