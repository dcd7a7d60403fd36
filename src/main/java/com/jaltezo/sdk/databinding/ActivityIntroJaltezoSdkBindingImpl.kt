/*
 * Every binding pass rewrites all three texts. The one observed value, startButtonText, starts a
 * new pass when it changes, but only while a lifecycle owner is set on the binding.
 */
package com.jaltezo.sdk.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.recyclerview.widget.RecyclerView
import app.intro.IntroViewModel
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.sdk.R

/**
 * Sets the white-label welcome texts and the start button's text from the view model.
 */
class ActivityIntroJaltezoSdkBindingImpl private constructor(
    bindingComponent: DataBindingComponent?,
    root: View,
    bindings: Array<Any?>
) : ActivityIntroJaltezoSdkBinding(
    bindingComponent,
    root,
    1,
    bindings[3] as RecyclerView,
    bindings[4] as Button
) {

    private val welcomeHeader = bindings[1] as TextView
    private val welcomeDetails = bindings[2] as TextView

    constructor(bindingComponent: DataBindingComponent?, root: View) :
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, null))

    init {
        setRootTag(root)
        invalidateAll()
    }

    override fun setViewModel(viewModel: IntroViewModel?) {
        mViewModel = viewModel
        invalidateAll()
    }

    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        // Any other variable id is refused, and returning false tells the caller it was not
        // applied.
        if (variableId != 8) return false
        setViewModel(variable as IntroViewModel?)
        return true
    }

    override fun executeBindings() {
        super.executeBindings()
        // Local field 0 is the view model's startButtonText.
        val context = root.context
        welcomeHeader.text = context.getWhiteLabelString(R.string.welcome_header)
        welcomeDetails.text = context.getWhiteLabelString(R.string.welcome_details)
        val startButtonText = mViewModel?.startButtonText
        // Registering slot 0 observes the LiveData. With no view model, null here drops any
        // earlier observation.
        updateLiveDataRegistration(0, startButtonText)
        // A null view model or value leaves the button text empty.
        start.text = startButtonText?.value
    }
}
