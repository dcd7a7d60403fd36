/*
 * Bridges React Native JavaScript to the JalteZo SDK: each @ReactMethod forwards a JS call to a
 * JalteZo static method, and SDK callbacks come back as named device events. JS calls initialize
 * with a client key and theme name. Journeys and steps start or resume against the current
 * Activity, and each one returns nothing directly. Results arrive through journeyCallback,
 * stepCallback or inline lambdas, which build a WritableMap and emit it through sendEvent, so JS
 * must subscribe to the exact event names used here.
 */
package com.bravero

import android.graphics.Bitmap
import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.gson.Gson
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.JalteZoSDKCallback
import com.jaltezo.sdk.JalteZoSDKStepCallback
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JalteZoSDKTheme
import com.jaltezo.sdk.data.models.JourneyInfo
import com.jaltezo.sdk.data.models.StepResult

import java.io.ByteArrayOutputStream

class BraveRoModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Turns each journey lifecycle callback into an event carrying the journeyId. Completion is
   * emitted as "onJourneyFinished" and isCompleted is not forwarded, so JS gets the same payload
   * either way.
   */
  val journeyCallback: JalteZoSDKCallback = object: JalteZoSDKCallback {
    override fun onJourneyStarted(journeyInfo: JourneyInfo) {
      val map = Arguments.createMap()
      map.putString("journeyId", journeyInfo.journeyId)

      sendEvent("onJourneyStarted", map)
    }

    override fun onJourneyResumed(journeyInfo: JourneyInfo) {
      val map = Arguments.createMap()
      map.putString("journeyId", journeyInfo.journeyId)

      sendEvent("onJourneyResumed", map)
    }

    override fun onJourneyCompleted(journeyInfo: JourneyInfo, isCompleted: Boolean) {
      val map = Arguments.createMap()
      map.putString("journeyId", journeyInfo.journeyId)

      sendEvent("onJourneyFinished", map)
    }

    override fun onJourneyCancelled(journeyInfo: JourneyInfo?) {
      val map = Arguments.createMap()
      // journeyInfo may be null here, in which case journeyId is written as a null value rather
      // than left out.
      map.putString("journeyId", journeyInfo?.journeyId)

      sendEvent("onJourneyCancelled", map)
    }

    override fun onError(error: JalteZoSDKError) {
      val map = Arguments.createMap()
      map.putInt("errorCode", error.errorCode)
      map.putString("errorMessage", error.message)

      sendEvent("onJourneyError", map)
    }
  }

  /**
   * Only the dynamic start and resume calls pass this object to the SDK, so plain journeys never
   * emit step events.
   */
  val stepCallback: JalteZoSDKStepCallback = object: JalteZoSDKStepCallback {
    override fun onStepCaptured(stepId: String, bitmap: Bitmap?, croppedBitmap: Bitmap?) {
      // Only the cropped image is sent, and the full bitmap is dropped. A null or recycled crop
      // becomes an empty string, so JS still gets a capturedImage key.
      val croppedBitmapBase64String = convertImageToBase64String(croppedBitmap)

      val map = Arguments.createMap()
      map.putString("stepId", stepId)
      map.putString("capturedImage", croppedBitmapBase64String)

      sendEvent("onStepCaptured", map)
    }

    override fun onStepResult(stepId: String, stepResult: StepResult) {
      val gson = Gson()

      val map = Arguments.createMap()
      map.putString("stepId", stepId)
      stepResult?.also {
        map.putString("stepResult", gson.toJson(stepResult))
      }

      sendEvent("onStepResult", map)
    }

    override fun onStepConfirmed(stepId: String) {
    }

    override fun onStepSkipped(stepId: String) {
      val map = Arguments.createMap()
      map.putString("stepId", stepId)

      sendEvent("onStepSkipped", map)
    }

    override fun onStepCancelled(stepId: String) {
      val map = Arguments.createMap()
      map.putString("stepId", stepId)

      sendEvent("onStepCancelled", map)
    }
  }

  override fun getName(): String {
    return NAME
  }

  /**
   * NativeEventEmitter on the JS side calls addListener and removeListeners. They do nothing here
   * because events are emitted whether or not anyone subscribes.
   */
  @ReactMethod
  fun addListener(eventName: String) {
  }

  @ReactMethod
  fun removeListeners(count: Int?) {
  }

  /**
   * Every event goes out on the global RCTDeviceEventEmitter keyed only by name, so two JS
   * listeners for one name both receive it.
   */
  private fun sendEvent(eventName: String, params: WritableMap) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  @ReactMethod
  fun initialize(clientKey: String, theme: String) {
    // valueOf is case-sensitive and throws for any name that doesn't exactly match a constant, so
    // a misspelt or wrongly cased theme falls back to SYSTEM_DEFAULT instead of failing.
    val sdkTheme =
      try {
        JalteZoSDKTheme.valueOf(theme)
      } catch (exception: Exception) {
        JalteZoSDKTheme.SYSTEM_DEFAULT
      }

    // Each time the SDK invokes this lambda it emits onInitializeError. If error is null, the map
    // holds no errorCode and a null errorMessage.
    JalteZo.initialize(clientKey, sdkTheme) {
      error ->
      val map = Arguments.createMap()
      error?.also { map.putInt("errorCode", error.errorCode) }
      map.putString("errorMessage", error?.message)
      sendEvent("onInitializeError", map)
    }
  }

  @ReactMethod
  fun startJourney(journeyTemplateId: String, referenceNo: String?, locale: String) {
    // With no current Activity, such as when the app is backgrounded, the call silently does
    // nothing and no event tells JS.
    this.currentActivity?.also {
      JalteZo.startJourney(it, journeyTemplateId, referenceNo, locale, journeyCallback)
    }
  }

  @ReactMethod
  fun startDynamicJourney(journeyTemplateId: String, referenceNo: String?, locale: String) {
    this.currentActivity?.also {
      JalteZo.startDynamicJourney(it, journeyTemplateId, referenceNo, locale, journeyCallback, stepCallback)
    }
  }

  @ReactMethod
  fun resumeDynamicJourney(journeyTemplateId: String, journeyId: String, locale: String) {
    this.currentActivity?.also {
      JalteZo.resumeDynamicJourney(it, journeyTemplateId, journeyId, locale, journeyCallback, stepCallback)
    }
  }

  @ReactMethod
  fun resumeJourney(journeyTemplateId: String, journeyId: String, locale: String) {
    this.currentActivity?.also {
      JalteZo.resumeJourney(it, journeyTemplateId, journeyId, locale, journeyCallback)
    }
  }

  @ReactMethod
  fun startStep(stepId: String) {
    this.currentActivity?.also {
      JalteZo.startStep(it, stepId)
    }
  }

  /** The bridge carries no byte arrays: JS passes the file's bytes as a Base64 string. */
  @ReactMethod
  fun startStepFromFileUpload(stepId: String, data: String) {
    this.currentActivity?.also {
      // Base64.decode throws IllegalArgumentException on malformed input, which fails this call
      // before the SDK is reached.
      JalteZo.startStepFromFileUpload(it, stepId, Base64.decode(data, Base64.DEFAULT))
    }
  }

  @ReactMethod
  fun finishDynamicJourney() {
    JalteZo.finishDynamicJourney()
  }

  @ReactMethod
  fun skipStep(stepId: String) {
    JalteZo.skipStep(stepId)
  }

  @ReactMethod
  fun getJourneySummary() {
    // summary and error share one map. If both are non-null, the error event also carries the
    // summary key.
    JalteZo.getJourneySummary { summary, error ->
      val gson = Gson()

      val map = Arguments.createMap()
      summary?.also {
        map.putString("summary", gson.toJson(summary))
        sendEvent("onJourneySummary", map)
      }

      // "error" is the JSON of the error's code and message (Gson can't reflect a Throwable on a JDK host).
      error?.also {
        map.putString("error", gson.toJson(mapOf("errorCode" to error.errorCode, "message" to error.message)))
        sendEvent("onJourneySummaryError", map)
      }
    }
  }

  @ReactMethod
  fun unloadSDK() {
    // React methods run on the native-modules thread, so the unload is posted to the UI thread and
    // runs after this method returns.
    UiThreadUtil.runOnUiThread {
      JalteZo.unloadSDK()
    }
  }

  /**
   * Encodes at JPEG quality 100 with Base64.DEFAULT, which inserts a line break every 76
   * characters. For example, a 3,000-byte JPEG becomes 4,000 characters plus 53 newlines.
   */
  fun convertImageToBase64String(bitmap: Bitmap?): String {
    if (bitmap == null || bitmap.isRecycled) {
      return ""
    }

    val byteArrayOS = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS)
    return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT)
  }

  companion object {
    /**
     * The name JS uses to reach this module, as NativeModules.BraveRo.
     */
    const val NAME = "BraveRo"
  }
}
