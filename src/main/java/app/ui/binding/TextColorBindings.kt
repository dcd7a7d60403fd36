/*
 * Data-binding adapter that colors a JalteZoTextView for the SDK's preferred theme, using either
 * the default detail color or a supplied light and dark color pair.
 */
package app.ui.binding

import androidx.annotation.ColorRes
import androidx.databinding.BindingAdapter
import com.jaltezo.common.extensions.getColor
import com.jaltezo.common.extensions.getDetailColor
import com.jaltezo.common.ui.JalteZoTextView
import com.jaltezo.sdk.JalteZo

object TextColorBindings {

    @BindingAdapter(
        requireAll = false,
        value = ["app:jalteZoTextViewColor", "app:themeDetailLightColorID", "app:themeDetailDarkColorID"]
    )
    @JvmStatic
    fun JalteZoTextView.setTextColorByTheme(
        setDefaultColor: Boolean,
        @ColorRes lightColorID: Int?,
        @ColorRes darkColorID: Int?,
    ) {
        setTextColor(
            when {
                // Since requireAll is false, attributes may be absent, so the flag may be false
                // and the IDs null; a single missing ID falls back to the default color.
                setDefaultColor || lightColorID == null || darkColorID == null -> {
                    context.getDetailColor(JalteZo.preferredTheme)
                }
                else -> {
                    context.getColor(lightColorID, darkColorID, JalteZo.preferredTheme)
                }
            }
        )
    }

}
