/*
 * Holds the intro screen's start button label as LiveData, read once from a white-label string
 * lookup when the view model is built. The nested factory lets a ViewModelProvider construct it
 * with the Application.
 */
package app.intro

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.jaltezo.common.CommonViewModel
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R

/**
 * ViewModel for the intro screen.
 * Provides the white-labeled text of the start button.
 */
class IntroViewModel(application: Application) : CommonViewModel(application, JalteZo.preferredTheme) {
    val startButtonText = MutableLiveData<String>(
        getApplication<Application>().getWhiteLabelString(R.string.start_button_text)
    )

    class Factory(private val application: Application)
        : ViewModelProvider.AndroidViewModelFactory(application) {
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            // This builds an IntroViewModel from the factory's Application, whatever modelClass
            // and extras are passed in.
            return IntroViewModel(application) as T
        }
    }
}
