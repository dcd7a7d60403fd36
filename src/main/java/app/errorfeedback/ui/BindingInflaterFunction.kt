/*
 * Supplies the view-binding inflater for StepFragment's base class, passing inflater, parent and
 * attach flag unchanged to the generated binding's inflate.
 */
package app.errorfeedback.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import com.jaltezo.sdk.databinding.FragmentHomeJaltezoSdkBinding

object BindingInflaterFunction : (LayoutInflater, ViewGroup?, Boolean) -> FragmentHomeJaltezoSdkBinding {
    override fun invoke(
        inflater: LayoutInflater,
        container: ViewGroup?,
        attachToRoot: Boolean,
    ): FragmentHomeJaltezoSdkBinding =
        FragmentHomeJaltezoSdkBinding.inflate(inflater, container, attachToRoot)
}
