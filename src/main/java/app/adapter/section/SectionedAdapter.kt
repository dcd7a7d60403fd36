/*
 * Turns a list of expandable sections into one flat list of rows for a RecyclerView, with headers
 * and children as two view types. Construction flattens the list once into flatItems, so later
 * changes to the source list are not seen unless flatItems is replaced and a notify call is made.
 * Creating and binding rows casts this adapter to StepsAdapter and the data to SectionHeader and
 * StepSummary, so it works only in that pairing.
 */
package app.adapter.section

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.ui.steps.StepsAdapter
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.JourneySummaryInternal
import com.jaltezo.sdk.data.models.SectionHeader

abstract class SectionedAdapter<S : ExpandableParent<C>, C, SVH : ViewHolder, CVH : ViewHolder>(list: MutableList<S>) :
    RecyclerView.Adapter<ViewHolder>() {
    var sectionViewType = 1
    var childViewType = 2
    var flatItems: MutableList<FlatItem<S, C>> = flattenItems(list)

    /**
     * Section A with two children and section B with none give rows A(0,-1), child(0,0),
     * child(0,1), B(1,-1). Each header comes right before its own children.
     */
    fun flattenItems(list: MutableList<S>): MutableList<FlatItem<S, C>> {
        val flatItems: MutableList<FlatItem<S, C>> = ArrayList()
        for (i in list.indices) {
            val section: S = list[i]
            flatItems.add(FlatItem(section, i))
            val children: List<C> = section.childItems
            for (j in children.indices) {
                flatItems.add(FlatItem(children[j], i, j))
            }
        }
        return flatItems
    }

    override fun getItemViewType(position: Int): Int {
        return if (flatItems[position].isSection) {
            sectionViewType
        } else {
            childViewType
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        check(position <= flatItems.size) {
            ("Trying to bind item out of bounds, size " + flatItems.size + " flatPosition " + position
                + ". Was the data changed without a call to notify...()?")
        }
        val flatItem: FlatItem<S, C> = flatItems[position]

        if (flatItem.isSection) {
            // Headers without text are collapsed to zero size
            val sectionHolder = holder as StepsAdapter.HeaderViewHolder
            val header = flatItem.section as SectionHeader
            val sectionText = header.sectionText
            if (!sectionText.isNullOrEmpty()) {
                sectionHolder.itemView.visibility = View.VISIBLE
                // Recycled holders may still have the 0x0 params of an earlier empty header, so a
                // visible header must restore full width and wrap height.
                sectionHolder.itemView.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                sectionHolder.titleView.text = header.sectionText
            } else {
                sectionHolder.itemView.visibility = View.GONE
                sectionHolder.itemView.layoutParams = RecyclerView.LayoutParams(0, 0)
            }
        } else if (flatItem.childPosition == -1) {
            // Only the section constructor sets -1, so a child row from flattenItems always has an
            // index of 0 or more.
            throw IllegalAccessError("This is not child")
        } else {
            (this as StepsAdapter).bindChild(
                holder as StepsAdapter.StepViewHolder,
                flatItem.child as JourneySummaryInternal.StepSummary
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Any view type other than sectionViewType gets the step row layout.
        if (viewType == sectionViewType) {
            val stepsAdapter = this as StepsAdapter
            val view = stepsAdapter.inflater.inflate(R.layout.menu_list_flags, parent, false)
            return stepsAdapter.HeaderViewHolder(view)
        }
        val stepsAdapter = this as StepsAdapter
        val view = stepsAdapter.inflater.inflate(R.layout.menu_list_item, parent, false)
        return stepsAdapter.StepViewHolder(view)
    }

    /**
     * onBindViewHolder calls StepsAdapter.bindChild through a cast rather than this declaration.
     */
    abstract fun bindChild(holder: CVH, child: C)

    /**
     * Counts headers and all of their children together.
     */
    override fun getItemCount(): Int {
        return flatItems.size
    }
}
