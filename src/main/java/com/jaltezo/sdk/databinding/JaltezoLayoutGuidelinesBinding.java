package com.jaltezo.sdk.databinding;

import android.view.View;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of jaltezo_layout_guidelines: the guidelines merged into the capture layouts.
 */
public abstract class JaltezoLayoutGuidelinesBinding extends ViewDataBinding {
  public final Guideline guidelineDocumentBackIcon;

  protected JaltezoLayoutGuidelinesBinding(Object bindingComponent, View root, int localFieldCount,
      Guideline guidelineDocumentBackIcon) {
    super(bindingComponent, root, localFieldCount);
    this.guidelineDocumentBackIcon = guidelineDocumentBackIcon;
  }
}
