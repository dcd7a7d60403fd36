/*
 * Repeatedly fetches the summary of one journey and passes each result to an optional callback,
 * pausing between fetches. A global JalteZo flag stops a second loop from starting, and the loop
 * ends once that flag is cleared or the coroutine is cancelled.
 */
package app.network.polling

import app.journey.api.JourneyApi
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.JourneySummaryInternal
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Singleton
class JourneySummaryPoller constructor(
    private val repository: JourneyApi,
    private val journeyId: String
) {

    private val TAG = "JalteZoSDKPoller"

    suspend fun pollJourneySummary(
        delay: Long,
        callback: ((JourneySummaryInternal) -> Unit)?
    ) {

        // A loop already running makes this call return without fetching.
        if (JalteZo.isPollingActive) {
            return
        }

        JalteZo.isPollingActive = true
        // Loop while active
        while (JalteZo.isPollingActive) {
            try {
                val result = repository.fetchJourneySummary(journeyId)
                callback?.invoke(result)
                // A server-sent pollingDelay wins; when it is null, the delay argument in
                // milliseconds is used.
                delay(result.pollingDelay ?: delay)
            } catch (e: Exception) {
                // A cancelled loop clears the flag, so a later call polls again.
                if (e is CancellationException) { JalteZo.isPollingActive = false; throw e }
                // A failed fetch is retried after the fixed delay instead of ending the loop.
                delay(delay)
                TraceLog(
                    TAG,
                    "error getJourneySummary($journeyId)..." + e
                )
                e.printStackTrace()
            }
        }
        TraceLog(TAG,"Polling finished")
    }
}
