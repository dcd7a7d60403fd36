/*
 * Times a white-label configuration request made through WhiteLabel.initialize and logs its
 * duration and status as a request_time metric. It returns the Fuel response, or null when the
 * call throws.
 */
package app.jaltezo.ui

import com.github.kittinunf.fuel.core.Response
import com.jaltezo.common.Constants
import com.jaltezo.common.JalteZoSDKUtils
import com.jaltezo.common.WhiteLabel
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.common.metrics.MetricLoggingRequest
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger

object WhiteLabelFetcher {

    /**
     * Set at the start of each fetch and read by recordElapsedMetric, so it is shared across
     * calls.
     */
    private var startTime: Long = 0

    internal suspend fun fetchWhiteLabelConfig(flowId: String, locale: String?, accessToken:String): Response? {

        var response: Response? = null
        var status = 200
        try {
            startTime = System.currentTimeMillis()
            response = WhiteLabel.initialize(flowId, locale, accessToken)
            // A null response is logged with status 0. If initialize throws, status stays 200.
            status = response?.statusCode ?: 0
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            recordElapsedMetric("request_time",
                arrayListOf(
                    Dimension("api_url", Constants.WHITE_LABEL_URL),
                    Dimension("response_status_code",status.toString())
                )
            )
        }

        // Null when initialize threw or returned null.
        return response
    }

    fun recordElapsedMetric(metric: String, dimensions: ArrayList<Dimension>) {

        val elapsedTime = System.currentTimeMillis() - startTime
        JalteZoSDKMetricLogger.logMetric(
            MetricLoggingRequest(
                name = metric,
                value = elapsedTime.toString(),
                stats_aggregation = 1,
                dimensions = dimensions,
                utc_timestamp = JalteZoSDKUtils.getUTCTimestamp()
            )
        )
    }

}
