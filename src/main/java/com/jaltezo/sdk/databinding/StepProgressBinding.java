package com.jaltezo.sdk.databinding;

import android.view.View;
import androidx.databinding.ViewDataBinding;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Binding of step_progress: the journey's progress bar, included in the step screens.
 */
public abstract class StepProgressBinding extends ViewDataBinding {
  public final LinearProgressIndicator stepProgressBar;

  protected StepProgressBinding(Object bindingComponent, View root, int localFieldCount,
      LinearProgressIndicator stepProgressBar) {
    super(bindingComponent, root, localFieldCount);
    this.stepProgressBar = stepProgressBar;
  }
}
