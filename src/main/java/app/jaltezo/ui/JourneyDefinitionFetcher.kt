/*
 * Fetches a journey definition over HTTP with Fuel and logs how long the request took, along with
 * its status code. fetchJourneyDefinition stores the start time, sends a GET with a bearer token
 * and suspends. GsonDeserializer turns the response body into a JourneyDefinitionSchema.
 * FuelResultCallback then writes the response status into an IntRef shared with the caller and
 * resumes the coroutine. The finally block always calls logRequestMetric, which measures the time
 * from requestStartTime.
 */
package app.jaltezo.ui

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltezo.common.Constants
import com.jaltezo.common.JalteZoSDKUtils
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.common.metrics.MetricLoggingRequest
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.JourneyDefinitionSchema
import java.io.Reader
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

object JourneyDefinitionFetcher {

    /**
     * One value for the whole object, overwritten each time a request starts and read when the
     * metric is logged.
     */
    private var requestStartTime: Long = 0

    suspend fun fetchJourneyDefinition(
        journeyDefinitionId: String,
        token: String
    ): JourneyDefinitionSchema? {
        val params = listOf(
            "journeyDefId" to journeyDefinitionId,
            "isJaltezoSdk" to "true"
        )

        // Shared with the response callback so the metric sees the real status code
        val statusCode = Ref.IntRef()
        // Stays 200 unless the callback runs and overwrites it with the response's status code.
        statusCode.element = 200

        return try {
            // Suspends until FuelResultCallback resumes the continuation. A failed result resumes
            // it with the FuelError, which the catch below handles.
            suspendCoroutine { continuation ->
                // Capture start time for metric logging
                requestStartTime = System.currentTimeMillis()

                Constants.GET_JOURNEY_DEFINITION_URL
                    .httpGet(params)
                    .header("authorization", "Bearer $token")
                    .response(
                        GsonDeserializer(Gson()), // Deserialize the response JSON into JourneyDefinitionSchema
                        FuelResultCallback(
                            statusCode,
                            continuation
                        ) // Handle the success and failure cases
                    )

            }
        } catch (e: Exception) {
            // Any exception here, including the FuelError from a failed response, ends in a null
            // result instead of propagating.
            e.printStackTrace()
            null
        } finally {
            // Log request metric regardless of success or failure
            logRequestMetric(
                "request_time", arrayListOf(
                    Dimension("api_url", Constants.GET_JOURNEY_DEFINITION_URL),
                    Dimension("response_status_code", "${statusCode.element}")
                )
            )
        }
    }

    /**
     * Logs the time elapsed since the request started as a metric with dimensions.
     */
    fun logRequestMetric(metric: String, dimensions: ArrayList<Dimension>) {
        // Example: a start time of 1000 ms and a current time of 1250 ms log the value "250".
        val duration = System.currentTimeMillis() - requestStartTime
        JalteZoSDKMetricLogger.logMetric(
            MetricLoggingRequest(
                name = metric,
                value = duration.toString(),
                utc_timestamp = JalteZoSDKUtils.getUTCTimestamp(),
                dimensions = dimensions
            )
        )
    }

    /**
     * Fuel invokes this as its response handler, which links the shared status holder to the
     * suspended call.
     */
    private class FuelResultCallback(
        private val statusCode: Ref.IntRef,
        private val continuation: Continuation<JourneyDefinitionSchema?>
    ) : (Request, Response, Result<JourneyDefinitionSchema, FuelError>) -> Unit {
        /**
         * The status code is written before resuming, so the caller's finally block logs the real
         * code rather than the default.
         */
        override fun invoke(
            request: Request,
            response: Response,
            result: Result<JourneyDefinitionSchema, FuelError>
        ) {
            // Set the status code from the response
            statusCode.element = response.statusCode

            // Handle success or failure
            when (result) {
                is Result.Success -> continuation.resume(result.value)
                is Result.Failure -> continuation.resumeWithException(result.error)
            }
        }
    }

    private class GsonDeserializer(private val gson: Gson) :
        ResponseDeserializable<JourneyDefinitionSchema> {
        override fun deserialize(reader: Reader): JourneyDefinitionSchema {
            // The anonymous TypeToken gives Gson the full target type to build from the reader.
            return gson.fromJson(reader, object : TypeToken<JourneyDefinitionSchema>() {}.type)
        }
    }

}
