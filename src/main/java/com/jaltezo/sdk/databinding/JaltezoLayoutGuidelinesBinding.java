/*
 * Declares the guidelines layout's binding with its one typed view, which the implementation takes
 * from the mapped views and passes to the constructor.
 */
package com.jaltezo.sdk.databinding;

import android.view.View;
import androidx.constraintlayout.widget.Guideline;

/**
 * Binding of jaltezo_layout_guidelines: the guidelines merged into the capture layouts.
 */
public abstract class JaltezoLayoutGuidelinesBinding extends JalteZoViewDataBinding {
  public final Guideline guidelineDocumentBackIcon;

  protected JaltezoLayoutGuidelinesBinding(Object bindingComponent, View root, int localFieldCount,
      Guideline guidelineDocumentBackIcon) {
    super(bindingComponent, root, localFieldCount);
    // Final, so it is fixed for the binding's life.
    this.guidelineDocumentBackIcon = guidelineDocumentBackIcon;
  }
}
