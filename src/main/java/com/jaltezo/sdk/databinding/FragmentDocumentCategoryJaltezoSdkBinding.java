/*
 * Exposes the category screen's back button, category list and Next button so the screen's code
 * can attach clicks and an adapter. It declares no binding variables and is built through inflate.
 */
package com.jaltezo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltezo.sdk.R;

/**
 * Binding of fragment_document_category_jaltezo_sdk: the choice of the document category.
 */
public abstract class FragmentDocumentCategoryJaltezoSdkBinding extends JalteZoViewDataBinding {
  public final ImageView back;
  public final RecyclerView documentCategories;
  public final Button next;

  protected FragmentDocumentCategoryJaltezoSdkBinding(Object bindingComponent, View root, int localFieldCount,
      ImageView back, RecyclerView documentCategories, Button next) {
    super(bindingComponent, root, localFieldCount);
    this.back = back;
    this.documentCategories = documentCategories;
    this.next = next;
  }

  public static FragmentDocumentCategoryJaltezoSdkBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
    // inflateInternal builds the binding for this layout id and returns it as this type.
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_document_category_jaltezo_sdk, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
