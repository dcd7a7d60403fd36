/*
 * Scales this text view's size and swaps its font, both driven by white-label string resources
 * through two data binding attributes. Each adapter resolves its string id with
 * getWhiteLabelString and passes the text to the matching setter, which ignores text it cannot
 * use. Sizes are always worked out from the size captured at construction, so repeated calls never
 * compound.
 */
package com.jaltezo.common.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.databinding.BindingAdapter
import com.jaltezo.common.extensions.getWhiteLabelString

/**
 * A TextView whose text size and font follow the white-label settings.
 */
open class JalteZoTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * The size the layout gives, in pixels; the percentages below are taken of it.
     */
    private val defaultTextSize = textSize

    /**
     * [percent] of the layout's text size, e.g. "120"; an empty or non-numeric value keeps it.
     */
    fun setCustomTextSize(percent: String) {
        percent.trim().toFloatOrNull()?.let {
            // Example: a layout size of 40 px with "120" gives 40 * 120 / 100 = 48 px. A later
            // call with "50" gives 20 px, not 24.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * it / 100f)
        }
    }

    /**
     * A font family name such as "sans-serif-medium"; an empty name keeps the current font.
     */
    fun setCustomFontFamily(fontFamily: String) {
        if (fontFamily.isNotBlank()) {
            // The current style, such as bold, carries over to the new family. NORMAL is used when
            // no typeface is set yet.
            typeface = Typeface.create(fontFamily.trim(), typeface?.style ?: Typeface.NORMAL)
        }
    }

    companion object {
        @BindingAdapter("app:wlFontFamily")
        @JvmStatic
        fun setWlFontFamily(view: JalteZoTextView, fontFamilyStringId: Int) =
            view.setCustomFontFamily(view.context.getWhiteLabelString(fontFamilyStringId))

        @BindingAdapter("app:wlTextSize")
        @JvmStatic
        fun setWlTextSize(view: JalteZoTextView, textSizeStringId: Int) =
            view.setCustomTextSize(view.context.getWhiteLabelString(textSizeStringId))
    }
}
