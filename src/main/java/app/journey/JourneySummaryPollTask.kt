package app.journey

import app.network.polling.JourneySummaryPoller
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.JalteZo

internal class JourneySummaryPollTask(
    private val poller: JourneyViewModel){
    suspend fun run(){
        TraceLog(
            poller.logTag,
            "JalteZoSDKPoller startPollingForJourneySummary()..."
        )
        // Created once and reused on later calls, keeping the journey id read at creation.
        if (poller.captureConfig == null) {
            poller.captureConfig = JourneySummaryPoller(
                poller.repository,
                JalteZo.journeyInfo.journeyId
            )

        }
        TraceLog(
            poller.logTag,
            "JalteZoSDKPoller start polling " + poller.captureConfig
        )
        // Polls with an interval of 3000; each summary is handed to SummaryUpdateCallback.
        poller.captureConfig?.pollJourneySummary(3000, callback = SummaryUpdateCallback(poller))
    }
}
