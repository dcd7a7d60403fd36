package com.jaltezo.common

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.jaltezo.common.data.models.JalteZoSDKThemeInternal
import com.jaltezo.common.extensions.getBulletBackgroundColor
import com.jaltezo.common.extensions.getColor
import com.jaltezo.common.extensions.getDetailColor
import com.jaltezo.common.extensions.getDetailFontFamily
import com.jaltezo.common.extensions.getFontFamilyBold
import com.jaltezo.common.extensions.getHeaderColor
import com.jaltezo.common.extensions.getPrimaryBackgroundColor
import com.jaltezo.common.extensions.getSuperviewColor

/**
 * Base of the screens' view models: the white-label colours and fonts of the preferred theme.
 */
open class CommonViewModel(application: Application, theme: JalteZoSDKThemeInternal) :
    AndroidViewModel(application) {

    val superviewColor = MutableLiveData<Int>()
    val headerColor = MutableLiveData<Int>()
    val detailColor = MutableLiveData<Int>()
    val bulletBackgroundColor = MutableLiveData<Int>()
    val primaryBackgroundColor = MutableLiveData<Int>()
    val progressBarFillColor = MutableLiveData<Int>()
    val progressBarTrackColor = MutableLiveData<Int>()
    val fontFamily = MutableLiveData<String>()
    val fontFamilyTitle = MutableLiveData<String>()

    init {
        setPreferredTheme(theme)
    }

    /**
     * Reads every colour again for the theme; fonts do not depend on it.
     */
    fun setPreferredTheme(theme: JalteZoSDKThemeInternal) {
        val context = getApplication<Application>()
        superviewColor.value = context.getSuperviewColor(theme)
        headerColor.value = context.getHeaderColor(theme)
        detailColor.value = context.getDetailColor(theme)
        bulletBackgroundColor.value = context.getBulletBackgroundColor(theme)
        primaryBackgroundColor.value = context.getPrimaryBackgroundColor(theme)
        progressBarFillColor.value =
            context.getColor(R.string.progress_bar_fill_dark_color, R.string.progress_bar_fill_light_color, theme)
        progressBarTrackColor.value =
            context.getColor(R.string.progress_bar_empty_dark_color, R.string.progress_bar_empty_light_color, theme)
        fontFamily.value = context.getDetailFontFamily()
        fontFamilyTitle.value = context.getFontFamilyBold()
    }
}
