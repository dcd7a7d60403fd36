/*
 * Holds one category row: a thumbnail and a title, plus three variables the row's layout binds,
 * namely the category, its position and the selected position. All three setters are abstract and
 * left to a subclass.
 */
package com.jaltezo.sdk.databinding;

import android.view.View;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;
import com.jaltezo.common.ui.JalteZoTextView;
import com.jaltezo.sdk.data.models.DocumentCategory;

/**
 * Binding of document_list_item: one document category of the category list.
 */
public abstract class DocumentListItemBinding extends ViewDataBinding {
  public final AppCompatImageView thumbnail;
  public final JalteZoTextView tvTitle;
  protected DocumentCategory mItem;
  /**
   * Both are boxed Integers, so either can be null before it is set.
   */
  protected java.lang.Integer mPosition;
  protected java.lang.Integer mSelectedPosition;

  protected DocumentListItemBinding(Object bindingComponent, View root, int localFieldCount,
      AppCompatImageView thumbnail, JalteZoTextView tvTitle) {
    super(bindingComponent, root, localFieldCount);
    this.thumbnail = thumbnail;
    this.tvTitle = tvTitle;
  }

  public abstract void setItem(DocumentCategory item);

  public abstract void setPosition(java.lang.Integer position);

  public abstract void setSelectedPosition(java.lang.Integer selectedPosition);
}
