/*
 * File-picker contract whose methods all return the picker, so calls chain. Results arrive through
 * a success, document and error-code callback.
 */
package app.journey.nav.picker

import androidx.fragment.app.Fragment
import com.jaltezo.sdk.data.models.StepDocument

interface FilePicker {
    fun setMimeTypes(mimeTypes: Array<String>): FilePicker
    fun launchPicker(): FilePicker
    fun setFilePickedCallback(callback: (isSuccess: Boolean, file: StepDocument?, errorCode: Int?) -> Unit): FilePicker
    fun attachHostFragment(fragment: Fragment): FilePicker
}
