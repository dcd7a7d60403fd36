/*
 * Collects per-journey dimensions once in init and attaches them to every metric it logs: a raw
 * request, an elapsed time or an exception count. Screen and request start times are shared state.
 * Callers set them first, then log elapsed-time events, which measure from them by default. All
 * output goes through the minimalist logger's write.
 */
package com.jaltezo.sdk.data.metrics

import android.content.Context
import com.jaltezo.common.JalteZoSDKUtils
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.common.metrics.JalteZoSDKMinimalistMetricLogger
import com.jaltezo.common.metrics.MetricLoggingRequest

/**
 * Metrics of a journey, tagged with the journey's common dimensions. Like the minimalist logger,
 * it writes them to the log.
 */
object JalteZoSDKMetricLogger {
    /**
     * LinkedHashMap keeps dimensions in the order they were first added, and replacing a name
     * keeps its original position.
     */
    private val commonDimensions = LinkedHashMap<String, Dimension>()
    /**
     * Both start times stay 0 until their setters run, so an elapsed metric logged before that
     * counts from the epoch.
     */
    private var screenStart = 0L
    private var requestStart = 0L

    fun init(context: Context, sdkSessionId: String, journeyDefinitionId: String, referenceNo: String?) {
        // Clearing first drops every dimension of an earlier journey, including ones added later
        // through addCommonDimension.
        commonDimensions.clear()
        addCommonDimension("sdk_session_id", sdkSessionId)
        addCommonDimension("journey_definition_id", journeyDefinitionId)
        // A null reference number is still stored, as a dimension with a null value.
        addCommonDimension("reference_no", referenceNo)
        addCommonDimension("host_app_name", context.packageName)
    }

    /**
     * Adds a dimension to every later metric, replacing one of the same name.
     */
    fun addCommonDimension(name: String, value: String?) {
        commonDimensions[name] = Dimension(name, value)
    }

    fun setScreenStartTime(time: Long) {
        screenStart = time
    }

    fun setRequestStartTime(time: Long) {
        requestStart = time
    }

    fun logMetric(request: MetricLoggingRequest) =
        JalteZoSDKMinimalistMetricLogger.write(request, commonDimensions.values)

    /**
     * Logs the milliseconds since startTime; by default since the last request start for
     * "request_time", else since the last screen start.
     */
    fun logTimeElapsedMetricEvent(
        eventName: String,
        dimensions: List<Dimension>,
        startTime: Long = if (eventName == "request_time") requestStart else screenStart
    ) {
        // The default start is read when the call is made. Example: a screen start of 1000 and a
        // current time of 3500 log "2500".
        val now = System.currentTimeMillis()
        logMetric(
            MetricLoggingRequest(
                name = eventName,
                value = (now - startTime).toString(),
                dimensions = dimensions,
                utc_timestamp = JalteZoSDKUtils.getUTCTimestamp()
            )
        )
    }

    /**
     * Logs one occurrence of an exception, with its text, the SDK's error code and the API it
     * came from when given.
     */
    fun logExceptionEvent(
        exceptionType: String,
        exception: Throwable,
        dimensions: List<Dimension>? = null,
        errorCode: String? = null,
        api: String? = null
    ) {
        // This is a copy, so the caller's list stays unchanged. The extra dimensions follow the
        // caller's in this order: exception, error_code, then api_url.
        val all = ArrayList(dimensions ?: listOf())
        all.add(Dimension("exception", exception.toString()))
        errorCode?.let { all.add(Dimension("error_code", it)) }
        api?.let { all.add(Dimension("api_url", it)) }
        logMetric(
            MetricLoggingRequest(
                name = exceptionType,
                value = "1",
                dimensions = all,
                utc_timestamp = JalteZoSDKUtils.getUTCTimestamp()
            )
        )
    }
}
