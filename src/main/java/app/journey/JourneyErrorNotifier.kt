package app.journey

import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.JalteZoSDKError

internal class JourneyErrorNotifier(
    private val poller: JourneyViewModel,
    private val error: JalteZoSDKError) {
   fun report(){
       if (poller.isDynamicJourney()) {
           // Only the message is forwarded; the error code is always replaced with 44.
           JalteZo.journeyCallback?.onError(
               JalteZoSDKError(
                   errorCode = 44, message = error.message)
           )
       }
   }
}
