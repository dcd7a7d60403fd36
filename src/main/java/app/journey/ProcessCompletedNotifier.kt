/*
 * Hides the progress indicator, then passes the previous step, when there is one, to the
 * process-completed callback.
 */
package app.journey

import com.jaltezo.sdk.JalteZo

internal class ProcessCompletedNotifier(
    private val viewModel: JourneyViewModel) {
   fun report(){
       viewModel.hideProgressIndicator()
       viewModel.previousStep?.let {
           JalteZo.processCompletedCallback?.invoke(it)
       }
   }
}
