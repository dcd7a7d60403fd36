/*
 * Declares the video player layout's views, a TextureView plus the play and back icons, and a
 * JourneyViewModel variable. The subclass only stores that variable. inflate creates the layout
 * with the default binding component.
 */
package com.jaltezo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import app.journey.JourneyViewModel;
import com.jaltezo.sdk.R;

/**
 * Binding of fragment_jaltezo_sdk_video_player: the player of a recorded session video.
 */
public abstract class FragmentJaltezoSdkVideoPlayerBinding extends JalteZoViewDataBinding {
  public final TextureView textureView;
  public final ImageView ivPlay;
  public final ImageView back;
  /**
   * Null until setViewModel runs; getViewModel returns it unchanged.
   */
  protected JourneyViewModel mViewModel;

  protected FragmentJaltezoSdkVideoPlayerBinding(Object bindingComponent, View root, int localFieldCount,
      TextureView textureView, ImageView ivPlay, ImageView back) {
    super(bindingComponent, root, localFieldCount);
    this.textureView = textureView;
    this.ivPlay = ivPlay;
    this.back = back;
  }

  public abstract void setViewModel(JourneyViewModel viewModel);

  public JourneyViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Returns the binding for a newly inflated layout. When attachToRoot is true, the layout is
   * added to root.
   */
  public static FragmentJaltezoSdkVideoPlayerBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_jaltezo_sdk_video_player, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
