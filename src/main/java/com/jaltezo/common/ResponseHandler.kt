/*
 * Fuel response callback for WhiteLabel.initialize: it records the HTTP status into the shared
 * IntRef, copies a successfully parsed JalteZoSDKWhiteLabelData into the WhiteLabel singleton, and
 * then resumes the suspended initialize coroutine with the raw Response.
 */
package com.jaltezo.common

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.jaltezo.common.data.models.JalteZoSDKWhiteLabelData
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

/**
 * Stores the received white-label data in [WhiteLabel] and resumes the waiting coroutine with the response.
 */
class ResponseHandler(
  private val statusCode: Ref.IntRef,
  private val continuation: Continuation<Response>
) : (Request, Response, Result<JalteZoSDKWhiteLabelData, FuelError>) -> Unit {
  override fun invoke(
    request: Request,
    response: Response,
    result: Result<JalteZoSDKWhiteLabelData, FuelError>
  ) {
    statusCode.element = response.statusCode
    // A failed result leaves every WhiteLabel field as it was; the response is still delivered
    // below.
    when (result) {
      is Result.Failure -> {
      }
      is Result.Success -> {
        val data = result.value
        WhiteLabel.prefetchResources.clear()
        data.prefetchResources.forEach {
          WhiteLabel.prefetchResources.add(it)
        }
        val strings = data.whiteLabelStrings
        WhiteLabel.strings.clear()
        WhiteLabel.strings.putAll(strings)
        WhiteLabel.logoUrl = strings["app_main_logo_url"]
        WhiteLabel.darkLogoUrl = strings["app_main_logo_dark_url"]
        // Null when the key is absent, otherwise String.toBoolean, so only a case-insensitive
        // "true" gives true.
        WhiteLabel.showStepProgressBar = strings["show_step_progress_bar"]?.toBoolean()
        WhiteLabel.showCustomerLogo = strings["show_customer_logo"]?.toBoolean()
        WhiteLabel.skipIntroScreen = strings["skip_intro_screen"]?.toBoolean()
        WhiteLabel.imgIntroUrl = strings["app_intro_image_url"]
        WhiteLabel.locale = strings["locale"]
      }
    }
    // Runs after both branches, so initialize returns the Response even on failure.
    continuation.resume(response)
  }
}
