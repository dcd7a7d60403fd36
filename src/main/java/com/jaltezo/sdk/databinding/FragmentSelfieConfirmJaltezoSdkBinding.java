/*
 * Declares the views of the selfie confirmation layout and a SelfieCaptureViewModel variable.
 * progressView holds the included step_progress binding. The subclass adds private text views and
 * does the binding. inflate creates the layout with the default binding component.
 */
package com.jaltezo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import app.ui.selfie.SelfieCaptureViewModel;
import com.jaltezo.sdk.R;

/**
 * Binding of fragment_selfie_confirm_jaltezo_sdk: the confirmation of a selfie.
 */
public abstract class FragmentSelfieConfirmJaltezoSdkBinding extends JalteZoViewDataBinding {
  public final ImageView back;
  public final TextView stepTitle;
  public final StepProgressBinding progressView;
  public final ImageView documentScannedImage;
  public final ImageView play;
  /**
   * tryAgain gets its text from the bindings, but the subclass's executeBindings attaches no click
   * listener to it.
   */
  public final Button tryAgain;
  public final Button next;
  /**
   * Holds the last view model set; it is null before setViewModel runs.
   */
  protected SelfieCaptureViewModel mViewModel;

  protected FragmentSelfieConfirmJaltezoSdkBinding(Object bindingComponent, View root, int localFieldCount,
      ImageView back, TextView stepTitle, StepProgressBinding progressView, ImageView documentScannedImage,
      ImageView play, Button tryAgain, Button next) {
    super(bindingComponent, root, localFieldCount);
    this.back = back;
    this.stepTitle = stepTitle;
    this.progressView = progressView;
    this.documentScannedImage = documentScannedImage;
    this.play = play;
    this.tryAgain = tryAgain;
    this.next = next;
  }

  public abstract void setViewModel(SelfieCaptureViewModel viewModel);

  public SelfieCaptureViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * When attachToRoot is false, the layout is built without being added to root.
   */
  public static FragmentSelfieConfirmJaltezoSdkBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_selfie_confirm_jaltezo_sdk, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
