package app.adapter.listener

import android.view.View

/**
 * ItemBindingAdapter passes its previously selected position as previousPosition, or -1 when none.
 */
interface ItemClickListener<T> {
    fun onItemClick(view: View, position: Int, item: T, previousPosition: Int)

    fun onItemLongClick(view: View, position: Int, item: T, previousPosition: Int)
}
