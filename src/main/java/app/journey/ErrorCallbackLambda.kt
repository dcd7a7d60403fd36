/*
 * Forwards the held SDK error to the journey callback's onError when a callback is set.
 */
package app.journey

import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.JalteZoSDKError

internal class ErrorCallbackLambda(private val error: JalteZoSDKError) {
    operator fun invoke() = JalteZo.journeyCallback?.onError(error)
}
