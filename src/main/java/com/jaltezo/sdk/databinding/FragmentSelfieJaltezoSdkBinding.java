/*
 * Declares the views of the selfie camera layout and a SelfieCaptureViewModel variable named
 * selfieViewModel. The views are a graphic overlay, a preview image for the captured frame, back,
 * the title and the capture button. The subclass binds them. inflate creates the layout with the
 * default binding component.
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
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKGraphicOverlay;

/**
 * Binding of fragment_selfie_jaltezo_sdk: the selfie capture by camera.
 */
public abstract class FragmentSelfieJaltezoSdkBinding extends JalteZoViewDataBinding {
  public final JalteZoSDKGraphicOverlay selfieOverlay;
  public final ImageView capturedImagePreview;
  public final ImageView back;
  public final TextView stepTitle;
  public final Button capture;
  /**
   * Null until setSelfieViewModel runs; getSelfieViewModel returns it as set.
   */
  protected SelfieCaptureViewModel mSelfieViewModel;

  protected FragmentSelfieJaltezoSdkBinding(Object bindingComponent, View root, int localFieldCount,
      JalteZoSDKGraphicOverlay selfieOverlay, ImageView capturedImagePreview, ImageView back,
      TextView stepTitle, Button capture) {
    super(bindingComponent, root, localFieldCount);
    this.selfieOverlay = selfieOverlay;
    this.capturedImagePreview = capturedImagePreview;
    this.back = back;
    this.stepTitle = stepTitle;
    this.capture = capture;
  }

  /**
   * The setter and getter use the name selfieViewModel, not viewModel as in the other bindings.
   */
  public abstract void setSelfieViewModel(SelfieCaptureViewModel selfieViewModel);

  public SelfieCaptureViewModel getSelfieViewModel() {
    return mSelfieViewModel;
  }

  /**
   * When attachToRoot is false, root supplies layout parameters only.
   */
  public static FragmentSelfieJaltezoSdkBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_selfie_jaltezo_sdk, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
