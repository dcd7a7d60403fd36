/*
 * Writes the three fixed texts of the category screen from white-label strings. There is no view
 * model and no observed data, so the texts are written on the first pass and again on any later
 * one.
 */
package com.jaltezo.sdk.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.recyclerview.widget.RecyclerView
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.sdk.R

/**
 * Sets the white-label heading, description and Next texts of the category choice.
 */
class FragmentDocumentCategoryJaltezoSdkBindingImpl private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : FragmentDocumentCategoryJaltezoSdkBinding(
    bindingComponent,
    root,
    0,
    bindings[1] as ImageView,
    bindings[4] as RecyclerView,
    bindings[5] as Button
) {

    /**
     * Indices 2 and 3 stay private here, while 1, 4 and 5 went to the public fields, matching the
     * six slots mapBindings fills.
     */
    private val heading = bindings[2] as TextView
    private val description = bindings[3] as TextView

    constructor(bindingComponent: DataBindingComponent?, root: View) :
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, null))

    init {
        setRootTag(root)
        // Schedules the first pass; without it the texts would stay as the layout set them.
        invalidateAll()
    }

    override fun executeBindings() {
        super.executeBindings()
        val context = root.context
        heading.text = context.getWhiteLabelString(R.string.document_category_screen_heading)
        description.text = context.getWhiteLabelString(R.string.document_category_screen_description)
        next.text = context.getWhiteLabelString(R.string.document_category_screen_next)
    }
}
