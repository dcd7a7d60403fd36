package app.journey

import com.jaltezo.sdk.JalteZo

internal class ProcessCompletedNotifier(
    private val poller: JourneyViewModel) {
   fun report(){
       poller.hideProgressIndicator()
       // With no previous step, nothing is reported, but the progress indicator still hides.
       poller.previousStep?.let {
           JalteZo.processCompletedCallback?.invoke(it)
       }
   }
}
