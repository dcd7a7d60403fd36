package com.jaltezo.common.metrics

import com.google.gson.Gson
import com.jaltezo.common.log.Log

/**
 * Metrics logged before a journey exists, tagged with the SDK session. No metrics endpoint
 * exists, so metrics are written to the log.
 */
object JalteZoSDKMinimalistMetricLogger {
    private val commonDimensions = ArrayList<Dimension>()

    /**
     * The token would authorize sending metrics; with nowhere to send them it is not kept.
     */
    fun init(sdkSessionId: String, authorizationToken: String?) {
        commonDimensions.clear()
        commonDimensions.add(Dimension("sdk_session_id", sdkSessionId))
    }

    fun logMetric(request: MetricLoggingRequest) = write(request, commonDimensions)

    /**
     * Writes the metric as JSON, with the common dimensions the request does not set itself.
     */
    internal fun write(request: MetricLoggingRequest, common: Collection<Dimension>) {
        val dimensions = common.filter { c -> request.dimensions.none { it.name == c.name } } + request.dimensions
        Log.log("Metric " + Gson().toJson(request.copy(dimensions = dimensions)))
    }
}
