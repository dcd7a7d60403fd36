/*
 * Declares the views of the step-error feedback layout and its JourneyViewModel variable;
 * FragmentErrorFeedbackJaltezoSdkBindingImpl does the binding. inflate builds the layout with the
 * default binding component. The public final fields are filled once, in the constructor, from
 * views the subclass has already found and cast.
 */
package com.jaltezo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import app.journey.JourneyViewModel;
import com.jaltezo.sdk.R;

/**
 * Binding of fragment_error_feedback_jaltezo_sdk: the feedback on a step whose checks failed.
 */
public abstract class FragmentErrorFeedbackJaltezoSdkBinding extends JalteZoViewDataBinding {
  public final ImageView back;
  public final TextView stepTitle;
  public final LinearLayout linLayoutDocuments;
  public final ImageView imgViewDocumentSelfie;
  public final ImageView imgViewDocumentFront;
  public final ImageView imgViewDocumentBack;
  public final ImageView ivError;
  public final TextView tvStepErrorDetail;
  public final TextView tvBulletsTitle;
  public final RecyclerView recViewStepInfoErrorBullets;
  public final Button btnRetake;
  /**
   * Holds the last view model passed to setViewModel. It is null until one is set, and
   * getViewModel returns it unchanged.
   */
  protected JourneyViewModel mViewModel;

  /**
   * localFieldCount is the number of observed fields the binding tracks. The views arrive already
   * looked up, in parameter order.
   */
  protected FragmentErrorFeedbackJaltezoSdkBinding(Object bindingComponent, View root, int localFieldCount,
      ImageView back, TextView stepTitle, LinearLayout linLayoutDocuments, ImageView imgViewDocumentSelfie,
      ImageView imgViewDocumentFront, ImageView imgViewDocumentBack, ImageView ivError,
      TextView tvStepErrorDetail, TextView tvBulletsTitle, RecyclerView recViewStepInfoErrorBullets,
      Button btnRetake) {
    super(bindingComponent, root, localFieldCount);
    this.back = back;
    this.stepTitle = stepTitle;
    this.linLayoutDocuments = linLayoutDocuments;
    this.imgViewDocumentSelfie = imgViewDocumentSelfie;
    this.imgViewDocumentFront = imgViewDocumentFront;
    this.imgViewDocumentBack = imgViewDocumentBack;
    this.ivError = ivError;
    this.tvStepErrorDetail = tvStepErrorDetail;
    this.tvBulletsTitle = tvBulletsTitle;
    this.recViewStepInfoErrorBullets = recViewStepInfoErrorBullets;
    this.btnRetake = btnRetake;
  }

  /**
   * The subclass stores the value in mViewModel and then requests a rebind.
   */
  public abstract void setViewModel(JourneyViewModel viewModel);

  public JourneyViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * attachToRoot follows LayoutInflater. When it is true the inflated layout is added to root;
   * when it is false, root only supplies layout parameters.
   */
  public static FragmentErrorFeedbackJaltezoSdkBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_error_feedback_jaltezo_sdk, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
