/*
 * Loading view model constructed with the SDK's preferred theme.
 */
package app.ui.steps

import android.app.Application
import com.jaltezo.common.LoadingViewModel
import com.jaltezo.sdk.JalteZo

internal class ThemedLoadingViewModel(application: Application) :
    LoadingViewModel(application, JalteZo.preferredTheme)
