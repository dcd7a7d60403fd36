/*
 * Sets up the journey's first screen in order: locale and text direction before inflation, then
 * the view model binding, the bullet list and the start button, which replaces this activity with
 * JalteZoSDKJourneyActivity.
 */
package com.jaltezo.sdk.intro

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import app.intro.BulletAdapter
import app.intro.IntroViewModel
import app.jaltezo.ui.JourneyActivity
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.setLocale
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.databinding.ActivityIntroJaltezoSdkBinding
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity

/**
 * The intro screen: the bullets of what the journey needs and the start button, which opens the
 * journey screens. Back asks to cancel the journey.
 */
internal class JalteZoSDKIntroActivity : JourneyActivity() {

    /**
     * Built by IntroViewModel.Factory from the application; viewModels keeps the same instance
     * across configuration changes.
     */
    val viewModel: IntroViewModel by viewModels { IntroViewModel.Factory(application) }
    lateinit var binding: ActivityIntroJaltezoSdkBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The journey screens prefetch only when this screen is skipped
        prefetchResources()
        // Locale and direction come before setContentView so the inflated views pick them up.
        setLocale(JalteZo.locale)
        if (getWhiteLabelString(R.string.bidi_direction) == "rtl") {
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_intro_jaltezo_sdk)
        binding.viewModel = viewModel
        // Needed for the layout to observe the view model's LiveData.
        binding.lifecycleOwner = this
        // Reads the colour once, so later changes to superviewColor don't recolour the status bar.
        applyStatusBarColor(viewModel.superviewColor.value)

        // Colour, text size and font are read once at setup; without intro data the list is empty.
        binding.introBullets.adapter = BulletAdapter(
            this,
            JalteZo.introScreenData?.bullets ?: emptyList(),
            viewModel.detailColor.value ?: 0,
            getWhiteLabelString(R.string.bullets_text_size_percent),
            viewModel.fontFamily.value ?: ""
        )
        binding.start.setOnClickListener {
            startActivity(Intent(this, JalteZoSDKJourneyActivity::class.java))
            // finish drops the intro from the back stack, so back on the journey screens doesn't
            // return here.
            finish()
        }
    }
}
