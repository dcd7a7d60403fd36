package com.jaltezo.common

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.jaltezo.common.data.models.JalteZoSDKThemeInternal

/**
 * A view model whose screen can show a progress indicator with a message over its content.
 * Posted, so any thread may show or hide it.
 */
open class LoadingViewModel(application: Application, theme: JalteZoSDKThemeInternal) :
    CommonViewModel(application, theme) {

    val isLoading = MutableLiveData(false)
    val loadingMessage = MutableLiveData<String>()

    fun showProgressIndicator(message: String) {
        loadingMessage.postValue(message)
        isLoading.postValue(true)
    }

    fun hideProgressIndicator() {
        isLoading.postValue(false)
    }
}
