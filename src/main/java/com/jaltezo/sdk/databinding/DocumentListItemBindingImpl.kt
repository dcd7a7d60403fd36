/*
 * Binds one document category row: the item supplies the thumbnail and title, position compared
 * with selectedPosition picks a rounded background, an optional stroke and the title color, and a
 * full rebind applies font and text size. Each setter stores its value, ORs a dirty bit under the
 * object lock, notifies the property id and requests a rebind. executeBindings then takes and
 * clears the bits and updates only the view groups those bits touch. mapBindings fills three
 * slots: index 0 is the root ConstraintLayout, 1 the thumbnail and 2 the title.
 */
package com.jaltezo.sdk.databinding

import app.ui.binding.TextColorBindings
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import androidx.databinding.adapters.TextViewBindingAdapter
import com.jaltezo.common.R
import com.jaltezo.common.extensions.getColor
import com.jaltezo.common.ui.JalteZoTextView
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.DocumentCategory

class DocumentListItemBindingImpl : DocumentListItemBinding {

    /**
     * Slots 1 and 2 become the parent's thumbnail and tvTitle. The constructor ends with
     * invalidateAll, which replaces the -1 set here with 8, so the first executeBindings runs
     * every group.
     */
    private constructor(
        bindingComponent: DataBindingComponent?,
        root: View,
        bindings: Array<Any?>
    ) : super(
        bindingComponent,
        root,
        0,
        bindings[1] as AppCompatImageView?,
        bindings[2] as JalteZoTextView?
    ) {
        this.mDirtyFlags = -1L
        this.mboundView0 = bindings[0] as ConstraintLayout?
        this.mboundView0!!.tag = null
        this.thumbnail.tag = null
        this.tvTitle.tag = null
        setRootTag(root)
        invalidateAll()
    }

    /**
     * Pending-work bits, read and written only inside synchronized(this). The bit legend is above
     * executeBindings.
     */
    private var mDirtyFlags: Long
    private val mboundView0: ConstraintLayout?


    constructor(bindingComponent: DataBindingComponent?, root: View) : this(
        bindingComponent,
        root,
        mapBindings(
            bindingComponent,
            root,
            3,
            sIncludes,
            sViewsWithIds
        )
    ) {
    }

    /**
     * This assigns 8 rather than OR-ing it in, which is enough because bit 8 alone makes every
     * group in executeBindings run: both masks, 14 and 9, include 8.
     */
    public override fun invalidateAll() {
        synchronized(this) {
            this.mDirtyFlags = 8L
        }
        requestRebind()
    }

    public override fun hasPendingBindings(): Boolean {
        synchronized(this) {
            return if (this.mDirtyFlags != 0L) true else false
        }
    }

    /**
     * Ids 2, 4 and 6 map to item, position and selectedPosition. Any other id returns false and
     * stores nothing, and a value of the wrong type under one of these ids makes the cast throw.
     */
    public override fun setVariable(variableId: Int, variable: Any?): Boolean {
        var variableSet = true
        when (variableId) {
            2 -> {
                setItem(variable as DocumentCategory?);
            }
            4 -> {
                setPosition(variable as Int?);
            }
            6 -> {
                setSelectedPosition(variable as Int?);
            }
            else -> {
                variableSet = false;
            }
        }
        return variableSet
    }

    /**
     * The field is written outside the lock, and only the dirty bit is guarded. The id passed to
     * notifyPropertyChanged is the same one setVariable accepts for this value.
     */
    public override fun setItem(item: DocumentCategory?) {
        this.mItem = item;
        synchronized(this) {
            this.mDirtyFlags = this.mDirtyFlags or 1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    public override fun setPosition(position: Int?) {
        this.mPosition = position;
        synchronized(this) {
            this.mDirtyFlags = this.mDirtyFlags or 2L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    public override fun setSelectedPosition(selectedPosition: Int?) {
        this.mSelectedPosition = selectedPosition;
        synchronized(this) {
            this.mDirtyFlags = this.mDirtyFlags or 4L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    /**
     * No observable fields are tracked, so a field change never marks anything dirty.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        return false
    }

    // Dirty bits: 1 = item, 2 = position, 4 = selectedPosition, 8 = full rebind
    override fun executeBindings() {
        // The flags are taken and cleared in one locked step, so a setter called during this bind
        // sets fresh bits and causes another pass instead of being lost.
        val dirtyFlags = synchronized(this) {
            val flags = this.mDirtyFlags
            this.mDirtyFlags = 0L
            flags
        }
        val item = this.mItem
        val position = this.mPosition
        val selectedPosition = this.mSelectedPosition
        var bulletSelectedStrokeDarkColor = 0
        var bulletBackgroundColorLight = 0
        var bulletSelectedTextDarkColor = 0
        var bulletBackgroundColorDark = 0
        var bulletSelectedBackgroundLightColor = 0
        var bulletSelectedStrokeLightColor = 0
        var bulletSelectedTextLightColor = 0
        var isSelected = false
        var bulletSelectedBackgroundDarkColor = 0
        // 14 is bits 2, 4 and 8, so a change of position or selectedPosition, or a full rebind,
        // restyles the row, but a new item alone does not. Example: after setPosition the flags
        // are 2, and 2 and 14 is 2, so only this group runs.
        val selectionDirty = dirtyFlags and 14.toLong()
        if (selectionDirty != 0L) {
            bulletSelectedStrokeDarkColor = R.string.bullet_selected_stroke_dark_color
            bulletBackgroundColorLight = R.string.bullet_background_color_light
            bulletSelectedTextDarkColor = R.string.bullet_selected_text_dark_color
            bulletBackgroundColorDark = R.string.bullet_background_color_dark
            bulletSelectedBackgroundLightColor = R.string.bullet_selected_background_light_color
            bulletSelectedStrokeLightColor = R.string.bullet_selected_stroke_light_color
            bulletSelectedBackgroundDarkColor = R.string.bullet_selected_background_dark_color
            bulletSelectedTextLightColor = R.string.bullet_selected_text_light_color
            // This is plain equality of the nullable Ints. Position 3 with selectedPosition 3
            // selects the row, and two nulls also count as selected.
            isSelected = position == selectedPosition
        }
        var thumbnailResId = 0
        var titleString: String? = null
        // 9 is bits 1 and 8, so the thumbnail and title refresh on a new item or on a full rebind.
        // With a null item the values stay 0 and null.
        val itemDirty = dirtyFlags and 9.toLong()
        if (itemDirty != 0L && item != null) {
            thumbnailResId = item.documentImageId
            titleString = item.documentName
        }
        var detailFontNameAndroid = 0
        var bulletsTextSizePercent = 0
        // Font and text size are set only on a full rebind, never on later item or selection
        // changes.
        val fullRebindDirty = dirtyFlags and 8.toLong()
        if (fullRebindDirty != 0L) {
            bulletsTextSizePercent = R.string.bullets_text_size_percent
            detailFontNameAndroid = R.string.detail_font_name_android
        }
        if (selectionDirty != 0L) {
            val root: View = this.mboundView0!!
            val strokeLightColor: Int? = bulletSelectedStrokeLightColor
            val strokeDarkColor: Int? = bulletSelectedStrokeDarkColor
            // The 8 dp corner radius is converted to pixels with the display density, for example
            // 16 px at density 2.
            val cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8.0f,
                root.context.resources.displayMetrics
            )
            // A new drawable is built on every selection pass and then replaces the root
            // background as a whole.
            val drawable = GradientDrawable()
            drawable.cornerRadius = cornerRadius
            val context: Context = root.context
            // For a selected row, the dark and light string ids are passed to getColor together
            // with JalteZo.preferredTheme for both the fill and the stroke.
            if (isSelected) {
                drawable.setColor(
                    context.getColor(
                        bulletSelectedBackgroundDarkColor,
                        bulletSelectedBackgroundLightColor,
                        JalteZo.preferredTheme
                    )
                )
                if (strokeDarkColor != null && strokeLightColor != null) {
                    // The 3 dp stroke is truncated to whole pixels by toInt. For example, at
                    // density 1.5 it is 4.5, which becomes 4 px.
                    val strokeWidth = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        3.0f,
                        root.context.resources.displayMetrics
                    )
                    drawable.setStroke(
                        strokeWidth.toInt(),
                        context.getColor(
                            strokeDarkColor,
                            strokeLightColor,
                            JalteZo.preferredTheme
                        )
                    )
                }
            } else {
                drawable.setColor(
                    context.getColor(
                        bulletBackgroundColorDark,
                        bulletBackgroundColorLight,
                        JalteZo.preferredTheme
                    )
                )
            }
            root.background = drawable
            val title: JalteZoTextView = this.tvTitle
            // Selected rows pass explicit dark and light text ids to setTextColorByTheme.
            // Unselected rows pass true with no ids.
            if (isSelected) {
                with(TextColorBindings) {
                    title.setTextColorByTheme(
                        false,
                        bulletSelectedTextDarkColor,
                        bulletSelectedTextLightColor
                    )
                }
            } else {
                with(TextColorBindings) { title.setTextColorByTheme(true, null, null) }
            }
        }
        if (itemDirty != 0L) {
            val thumbnailView: AppCompatImageView = this.thumbnail
            // 0 (no item) is no drawable, so the thumbnail is left as it was.
            val imageId: Int? = thumbnailResId.takeIf { it != 0 }
            if (imageId != null) {
                thumbnailView.setImageDrawable(
                    AppCompatResources.getDrawable(thumbnailView.context, imageId)
                )
            }
            // This runs even when item is null, so the title is set to null while the thumbnail
            // keeps its old image.
            TextViewBindingAdapter.setText(this.tvTitle, titleString)
        }
        if (fullRebindDirty != 0L) {
            JalteZoTextView.setWlFontFamily(this.tvTitle, detailFontNameAndroid)
            JalteZoTextView.setWlTextSize(this.tvTitle, bulletsTextSizePercent)
        }
    }

    companion object {

        /**
         * Both are null, so mapBindings gets no included layouts and no extra id-only views beyond
         * the three slots.
         */
        private val sIncludes: ViewDataBinding.IncludedLayouts? =
            null
        private val sViewsWithIds: SparseIntArray? =
            null

    }

}
