/*
 * Gives the confirm screen's code its back, try-again and Next buttons, the step title, the
 * captured image view and the root layout. It also exposes the included step progress as its own
 * nested binding. It holds the DocumentViewModel that the implementation reads to fill the texts,
 * the note and the Next click.
 */
package com.jaltezo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import app.capture.quality.DocumentViewModel;
import com.jaltezo.sdk.R;

/**
 * Binding of fragment_document_confirm_jaltezo_sdk: the confirmation of a captured document image.
 */
public abstract class FragmentDocumentConfirmJaltezoSdkBinding extends JalteZoViewDataBinding {
  public final ImageView back;
  public final TextView stepTitle;
  /**
   * This is a nested binding of the included step_progress layout, not a plain view, so its own
   * views are reached through it.
   */
  public final StepProgressBinding progressView;
  public final ImageView documentScannedImage;
  public final Button tryAgain;
  public final Button next;
  /**
   * The layout's root, exposed as a ConstraintLayout.
   */
  public final ConstraintLayout contentParent;
  /**
   * Set through the implementation's setViewModel, which then rebinds.
   */
  protected DocumentViewModel mViewModel;

  protected FragmentDocumentConfirmJaltezoSdkBinding(Object bindingComponent, View root, int localFieldCount,
      ImageView back, TextView stepTitle, StepProgressBinding progressView, ImageView documentScannedImage,
      Button tryAgain, Button next, ConstraintLayout contentParent) {
    super(bindingComponent, root, localFieldCount);
    this.back = back;
    this.stepTitle = stepTitle;
    this.progressView = progressView;
    this.documentScannedImage = documentScannedImage;
    this.tryAgain = tryAgain;
    this.next = next;
    this.contentParent = contentParent;
  }

  public abstract void setViewModel(DocumentViewModel viewModel);

  public DocumentViewModel getViewModel() {
    return mViewModel;
  }

  public static FragmentDocumentConfirmJaltezoSdkBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_document_confirm_jaltezo_sdk, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
