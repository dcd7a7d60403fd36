/*
 * Builds a string map describing the device, host app and SDK setup, and caches it in a shared
 * field. The first call reads build properties, the secure Android ID, root and emulator checks,
 * the JPEG output sizes of every listed camera, the screen size class and the host package
 * version, then finds the host framework by probing for classes. Later calls return the same
 * cached map, refreshing only the journey-mode entry.
 */
package app.journey.nav

import android.content.Context
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.provider.Settings
import android.util.Size
import com.google.gson.Gson
import com.jaltezo.common.JalteZoSDKUtils
import com.jaltezo.common.util.JalteZoSDKDeviceUtils
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.journey.common.HostAppFramework
import com.jaltezo.sdk.journey.common.JourneyMode

object DeviceInfoProvider {

  /**
   * Shared cache; null until the first collectDeviceInfo call fills it. Setting it back to null
   * forces a full rebuild on the next call.
   */
  var DEVICE_INFO: HashMap<String, String>? = null

  fun collectDeviceInfo(context: Context): HashMap<String, String> {
    // Return the cached device information if it exists, with the mode of the journey now started
    DEVICE_INFO?.let { return it.apply { put("sdk_journey_mode", if (JalteZo.journeyMode == JourneyMode.DYNAMIC) "dynamic" else "automatic") } }

    // Create a new HashMap to store device info
    val deviceInfo = hashMapOf<String, String>()

    // Collect the required device information
    deviceInfo["channel"] = "android-sdk"
    deviceInfo["smart_capture_version"] = "1.0.0"
    deviceInfo["sdk_journey_mode"] =  if(JalteZo.journeyMode == JourneyMode.DYNAMIC) "dynamic" else "automatic"
    deviceInfo["jaltezo_sdk_version"] = "4.6.7"
    deviceInfo["os_version"] = Build.VERSION.RELEASE
    deviceInfo["device_id"] = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    deviceInfo["is_device_rooted"] = if (JalteZoSDKDeviceUtils.isDeviceRooted(context)) "1" else "0"
    deviceInfo["is_emulator"] = if (JalteZoSDKDeviceUtils.isEmulator()) "1" else "0"
    val resolutions = ArrayList<Size>()
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    for (cameraId in cameraManager.cameraIdList) {
      val characteristics = cameraManager.getCameraCharacteristics(cameraId)
      val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
      map?.getOutputSizes(ImageFormat.JPEG)?.let { sizes ->
        resolutions.addAll(sizes)
      }
    }
    // Sizes from all cameras are pooled, so distinct() drops repeats. For example, two cameras
    // that both offer 1920x1080 list it once, giving text like "[1920x1080, 1280x720]".
    deviceInfo["camera_resolutions"] = resolutions.distinct().joinToString(prefix = "[", postfix = "]")
    deviceInfo["gpu_model"] = ""
    // Serialises the ABI array as a JSON array string.
    deviceInfo["cpu_abi"] = Gson().toJson(Build.SUPPORTED_ABIS)
    deviceInfo["manufacturer"] = Build.MANUFACTURER
    deviceInfo["model_name"] = Build.PRODUCT
    deviceInfo["model_code"] = Build.MODEL
    // The mask keeps only the size-class bits. LARGE and XLARGE count as tablet; SMALL, NORMAL and
    // UNDEFINED count as mobile.
    val screenLayout = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    val isTablet = screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE
    deviceInfo["form_factor"] = if (isTablet) "tablet" else "mobile"
    deviceInfo["host_app_name"] = context.packageName
    // A missing package or a null version name both yield an empty string rather than an error.
    deviceInfo["host_app_version"] = try {
      context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
      ""
    }

    // Probes run in order, so a host that has both classes reports the first match.
    val hostAppFramework = when {
      JalteZoSDKUtils.doesClassExists("com.facebook.react.ReactActivity") -> HostAppFramework.ReactNative
      JalteZoSDKUtils.doesClassExists("io.flutter.embedding.android.FlutterActivity") -> HostAppFramework.Flutter
      else -> HostAppFramework.NativeAndroid
    }
    deviceInfo["host_app_framework"] = hostAppFramework.meta

    // Cache the device information
    DEVICE_INFO = deviceInfo
    return deviceInfo
  }
}
