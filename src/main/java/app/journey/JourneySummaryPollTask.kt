/*
 * Starts journey-summary polling through a poller held by the view model. The poller is created on
 * the first run with the current journey id, and each summary it returns goes to a
 * SummaryUpdateCallback.
 */
package app.journey

import app.network.polling.JourneySummaryPoller
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.JalteZo

internal class JourneySummaryPollTask(
    private val viewModel: JourneyViewModel){
    suspend fun run(){
        TraceLog(
            viewModel.logTag,
            "JalteZoSDKPoller startPollingForJourneySummary()..."
        )
        // An existing poller is reused, so later runs keep the journey id it was first built with.
        if (viewModel.summaryPoller == null) {
            viewModel.summaryPoller = JourneySummaryPoller(
                viewModel.repository,
                JalteZo.journeyInfo.journeyId
            )

        }
        TraceLog(
            viewModel.logTag,
            "JalteZoSDKPoller start polling " + viewModel.summaryPoller
        )
        viewModel.summaryPoller?.pollJourneySummary(3000, callback = SummaryUpdateCallback(viewModel))
    }
}
