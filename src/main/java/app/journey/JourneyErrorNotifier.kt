/*
 * Passes a caught SDK error on to the journey callback, but only for dynamic journeys; for any
 * other journey it is dropped.
 */
package app.journey

import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.JalteZoSDKError

internal class JourneyErrorNotifier(
    private val viewModel: JourneyViewModel,
    private val error: JalteZoSDKError) {
   fun report(){
       if (viewModel.isDynamicJourney()) {
           // The original error code is replaced with INTERNAL_ERROR, and only the message is
           // carried over.
           JalteZo.journeyCallback?.onError(
               JalteZoSDKError(
                   errorCode = JalteZoErrorCode.INTERNAL_ERROR, message = error.message)
           )
       }
   }
}
