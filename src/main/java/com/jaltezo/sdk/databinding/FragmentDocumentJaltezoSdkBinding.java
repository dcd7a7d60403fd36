/*
 * Exposes the document capture screen's views to its code: the root and background views, a
 * JalteZoSDKGraphicOverlay, the captured image preview, navigation and title views, the capture
 * button and an included guidelines layout. Its one binding variable is a DocumentViewModel named
 * documentViewModel. Unlike the confirm screen, its setter is therefore setDocumentViewModel,
 * which the implementation supplies.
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
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKGraphicOverlay;

/**
 * Binding of fragment_document_jaltezo_sdk: the document capture by camera.
 */
public abstract class FragmentDocumentJaltezoSdkBinding extends JalteZoViewDataBinding {
  public final ConstraintLayout contentRoot;
  public final View gradientView;
  public final JalteZoSDKGraphicOverlay documentOverlay;
  public final View watermark;
  public final ImageView capturedImagePreview;
  public final ImageView back;
  public final TextView stepTitle;
  public final TextView cameraTitle;
  public final ImageView ivStepBack;
  public final Button capture;
  /**
   * A nested binding of an included layout, so its views are reached through it rather than
   * through this class.
   */
  public final JaltezoLayoutGuidelinesBinding guidelines;
  /**
   * The same DocumentViewModel type the confirm screen holds, stored under a different variable
   * name.
   */
  protected DocumentViewModel mDocumentViewModel;

  protected FragmentDocumentJaltezoSdkBinding(Object bindingComponent, View root, int localFieldCount,
      ConstraintLayout contentRoot, View gradientView, JalteZoSDKGraphicOverlay documentOverlay,
      View watermark, ImageView capturedImagePreview, ImageView back, TextView stepTitle, TextView cameraTitle,
      ImageView ivStepBack, Button capture, JaltezoLayoutGuidelinesBinding guidelines) {
    super(bindingComponent, root, localFieldCount);
    this.contentRoot = contentRoot;
    this.gradientView = gradientView;
    this.documentOverlay = documentOverlay;
    this.watermark = watermark;
    this.capturedImagePreview = capturedImagePreview;
    this.back = back;
    this.stepTitle = stepTitle;
    this.cameraTitle = cameraTitle;
    this.ivStepBack = ivStepBack;
    this.capture = capture;
    this.guidelines = guidelines;
  }

  public abstract void setDocumentViewModel(DocumentViewModel documentViewModel);

  public DocumentViewModel getDocumentViewModel() {
    return mDocumentViewModel;
  }

  public static FragmentDocumentJaltezoSdkBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    // The result comes back as this abstract type, and callers reach the views through its public
    // fields.
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_document_jaltezo_sdk, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
