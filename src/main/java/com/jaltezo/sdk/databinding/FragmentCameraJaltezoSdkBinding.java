/*
 * Gives the camera screen's code direct access to its SurfaceView so the preview can be drawn onto
 * it. No binding variables are declared, and inflate builds it from the layout.
 */
package com.jaltezo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.jaltezo.sdk.R;

/**
 * Binding of fragment_camera_jaltezo_sdk: the camera view: the surface the camera preview is drawn on.
 */
public abstract class FragmentCameraJaltezoSdkBinding extends JalteZoViewDataBinding {
  public final SurfaceView cameraPreview;

  protected FragmentCameraJaltezoSdkBinding(Object bindingComponent, View root, int localFieldCount,
      SurfaceView cameraPreview) {
    super(bindingComponent, root, localFieldCount);
    this.cameraPreview = cameraPreview;
  }

  public static FragmentCameraJaltezoSdkBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    // Passes whatever default binding component the app has set, if any.
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_camera_jaltezo_sdk, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
