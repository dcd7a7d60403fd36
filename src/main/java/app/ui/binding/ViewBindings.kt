/*
 * Binding adapter that shows a view only when the bound value is true; false or null makes it
 * GONE.
 */
package app.ui.binding

import android.view.View
import androidx.databinding.BindingAdapter

object ViewBindings {

    @BindingAdapter("app:goneUnless")
    @JvmStatic
    fun View.setGoneUnless(visible: Boolean?) {
        visibility = if (visible == true) View.VISIBLE else View.GONE
    }

}
