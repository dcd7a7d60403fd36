/*
 * Binds the steps menu. It observes nothing (localFieldCount 0). Each pass, requested by init and
 * by setViewModel, rewrites the four white-label texts and reattaches the Done and exit clicks to
 * the current JourneyViewModel. Slots 2 and 3 are private text views, and slots 1 and 4 go to the
 * base class.
 */
package com.jaltezo.sdk.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import app.journey.JourneyViewModel
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.sdk.R

/**
 * Sets the white-label texts of the steps menu; Done completes the journey and the exit icon
 * pauses it to continue later.
 */
class FragmentStepsMenuJaltezoSdkBindingImpl private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : FragmentStepsMenuJaltezoSdkBinding(bindingComponent, root, 0, bindings[1] as ImageView, bindings[4] as Button) {

    private val header = bindings[2] as TextView
    private val description = bindings[3] as TextView

    constructor(bindingComponent: DataBindingComponent?, root: View) :
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, null))

    init {
        setRootTag(root)
        invalidateAll()
    }

    override fun setViewModel(viewModel: JourneyViewModel?) {
        mViewModel = viewModel
        invalidateAll()
    }

    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        // Only variable id 8 is accepted, and any other id returns false.
        if (variableId != 8) return false
        setViewModel(variable as JourneyViewModel?)
        return true
    }

    override fun executeBindings() {
        super.executeBindings()
        val context = root.context
        header.text = context.getWhiteLabelString(R.string.menu_screen_header_text)
        description.text = context.getWhiteLabelString(R.string.menu_screen_description_text)
        ok.text = context.getWhiteLabelString(R.string.menu_screen_done_button_text)
        // The exit icon has no text of its own, so the continue-later label goes into
        // contentDescription, which screen readers announce.
        imgExit.contentDescription = context.getWhiteLabelString(R.string.menu_screen_continue_later_button_text)
        val viewModel = mViewModel
        // Both listeners are cleared when there is no view model. Each one keeps the instance read
        // just above.
        ok.setOnClickListener(viewModel?.let { View.OnClickListener { viewModel.completeJourney() } })
        imgExit.setOnClickListener(viewModel?.let { View.OnClickListener { viewModel.pauseJourney() } })
    }
}
