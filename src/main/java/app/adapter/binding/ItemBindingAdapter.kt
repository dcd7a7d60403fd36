/*
 * Binds each list item into rows inflated from one data-binding layout, handing the item, the
 * listener, the row position and the current selection to the layout as variables. Taps and long
 * presses go to the optional listener along with the previous selection, and are then stored as
 * the new selection. Storing it rebinds no rows, so a layout sees the new selection only the next
 * time that row is bound.
 */
package app.adapter.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import app.adapter.listener.ItemClickListener

class ItemBindingAdapter<T>(val layoutId: Int, val listener: ItemClickListener<T>?) :
    RecyclerView.Adapter<ItemBindingAdapter<T>.BindingViewHolder>() {

    var items = ArrayList<T>()

    /**
     * -1 means nothing is selected; only dispatchClick and dispatchLongClick change it.
     */
    var selectedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder {
        return BindingViewHolder(
            DataBindingUtil.inflate(
                LayoutInflater.from(parent.context),
                layoutId,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: BindingViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.setOnClickListener {
            dispatchClick(position, item, it)
        }
        holder.itemView.setOnLongClickListener {
            dispatchLongClick(position, item, it)
            // Returning true consumes the long press, so a click is not also delivered for it.
            true
        }
        // setVariable returns false instead of failing when the layout declares no variable with
        // that id, so these ids must match the layout's variables.
        holder.binding.setVariable(2, item)
        holder.binding.setVariable(3, listener)
        holder.binding.setVariable(4, holder.absoluteAdapterPosition)
        holder.binding.setVariable(6, selectedPosition)
        holder.binding.executePendingBindings()
    }

    fun dispatchClick(position: Int, item: T, view: View) {
        listener?.onItemClick(
            view,
            position,
            item, selectedPosition
        )
        // The listener gets the old value first, so it can refresh both the old and the new row.
        selectedPosition = position
    }

    fun dispatchLongClick(position: Int, item: T, view: View) {
        listener?.onItemLongClick(
            view,
            position,
            item, selectedPosition
        )
        selectedPosition = position
    }

    override fun getItemCount(): Int = items.size


    inner class BindingViewHolder(val binding: ViewDataBinding) :
        RecyclerView.ViewHolder(binding.root)
}
