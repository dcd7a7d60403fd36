/*
 * Callable that flags camera permission as denied on the view, then finishes its activity.
 */
package app.journey.nav.camera

import com.jaltezo.sdk.journey.common.camera.JalteZoSDKCameraView

class CameraPermissionDeniedHandler(private val fragment: JalteZoSDKCameraView) :
  () -> Unit {
  override fun invoke() {
    fragment.isCameraPermissionDenied.value = true
    fragment.requireActivity().finish()
  }
}
