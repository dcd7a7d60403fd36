/*
 * Declares the progress layout's binding with its one typed view, the indicator, which the
 * constructor sets once from the implementation's mapped views.
 */
package com.jaltezo.sdk.databinding;

import android.view.View;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Binding of step_progress: the journey's progress bar, included in the step screens.
 */
public abstract class StepProgressBinding extends JalteZoViewDataBinding {
  public final LinearProgressIndicator stepProgressBar;

  protected StepProgressBinding(Object bindingComponent, View root, int localFieldCount,
      LinearProgressIndicator stepProgressBar) {
    super(bindingComponent, root, localFieldCount);
    this.stepProgressBar = stepProgressBar;
  }
}
