/*
 * Authenticates the SDK by posting the client authorization header over Fuel and suspending until
 * the response callback resumes the coroutine. A successful body is parsed by Gson into
 * InitializeSDKResponse, its token stored on JalteZo, and the minimalist metric logger started
 * with it; failures become JalteZoSDKError values keyed by HTTP status. Whatever the outcome, a
 * request_time metric is sent whose duration comes from requestStartTime, the shared field that
 * authenticate sets and reportMetric reads, so reportMetric measures from the most recent
 * authenticate call.
 */
package app.jaltezo.ui

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.fuel.core.requests.upload
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltezo.common.JalteZoSDKUtils
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.common.metrics.JalteZoSDKMinimalistMetricLogger
import com.jaltezo.common.metrics.MetricLoggingRequest
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.InitializeSDKResponse
import java.io.Reader
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * SDKAuthenticator
 * Helper class for SDK authentication
 */
internal object SdkAuthenticator {

    @JvmField
    var requestStartTime: Long = 0

    /**
     * Fuel hands the response body reader to deserialize; the TypeToken subclass supplies the
     * generic Type Gson needs for the target class.
     */
    class GsonResponseDeserializer(private val gson: Gson) : ResponseDeserializable<InitializeSDKResponse> {
        override fun deserialize(reader: Reader) =
            gson.fromJson<InitializeSDKResponse>(reader, InitializeResponseType().type)

        class InitializeResponseType : TypeToken<InitializeSDKResponse>() {}
    }

    /**
     * Performs SDK authentication
     */
    suspend fun authenticate(
        authorization: String
    ): InitializeSDKResponse? {
        val url = "https://api.vendor.example/journey/client-sdk/authenticate"
        // Overwritten from the response inside the callback; the metric in finally reports this
        // initial 200 if the callback did not run.
        var statusCode = 200
        return try {
            requestStartTime = System.currentTimeMillis()
            // suspendCoroutine parks the caller until exactly one resume or resumeWithException
            // below; connect and read timeouts are each 60000 ms.
            return suspendCoroutine { continuation ->
                url.httpPost().timeout(60000).timeoutRead(60000)
                    .upload()
                    .header("authorization", authorization)
                    .response(GsonResponseDeserializer(Gson())) { _, response, result ->
                        statusCode = response.statusCode
                        // Every branch resumes the continuation once, so the suspended caller
                        // continues with either a value or an exception.
                        when (result) {
                            is Result.Failure -> {
                                var debugErrorMessage = ""
                                // The first true condition wins: 401 or 403 gives code 33, -1
                                // gives 44, and any other status, say 500, gives code 500 with the
                                // response's own message.
                                when (true) {
                                    (result.error.response.statusCode == -1) -> {
                                        debugErrorMessage =
                                            "An unexpected error occurred at server side while processing the request. " +
                                                    "Please contact technical support for further assistance."
                                        continuation.resumeWithException(
                                            JalteZoSDKError(
                                                44,
                                                debugErrorMessage
                                            )
                                        )
                                    }
                                    (result.error.response.statusCode == 401 || result.error.response.statusCode == 403) -> {
                                        debugErrorMessage =
                                            "Wrong API credentials (Client Key) provided"
                                        continuation.resumeWithException(
                                            JalteZoSDKError(
                                                33,
                                                debugErrorMessage
                                            )
                                        )
                                    }
                                    else -> {

                                        debugErrorMessage =
                                            result.error.response.responseMessage

                                        continuation.resumeWithException(
                                            JalteZoSDKError(
                                                result.error.response.statusCode,
                                                debugErrorMessage
                                            )
                                        )
                                    }
                                }
                            }
                            is Result.Success -> {
                                // Gson's parsed InitializeSDKResponse; it is also the value
                                // authenticate returns once resumed.
                                val authResponse = result.value
                                // The token must be stored first, because the metric logger is
                                // initialised from JalteZo.authorizationToken.
                                JalteZo.authorizationToken = authResponse.authorizationToken

                                // Start Metric Logger
                                JalteZoSDKMinimalistMetricLogger.init(
                                    JalteZo.sdkSessionId,
                                    JalteZo.authorizationToken
                                )
                                continuation.resume(authResponse)
                            }
                        }
                    }
            }
        } catch (e: Exception) {
            // The JalteZoSDKError resumed above (33 for wrong credentials, 44, or the HTTP status)
            // goes on to the caller; any other Exception returns null instead of throwing.
            e.printStackTrace()
            if (e is JalteZoSDKError) throw e
            null
        } finally {
            // Runs after success, rethrow or null alike, so every call logs one request_time
            // metric with the URL and final status code.
            reportMetric(
                "request_time",
                arrayListOf(
                    Dimension("api_url", url),
                    Dimension("response_status_code", statusCode.toString())
                )
            )
        }
    }

    /**
     * Sends a metric log request to Logging API
     */
    fun reportMetric(metric: String, dimensions: ArrayList<Dimension>) {
        // Duration since requestStartTime, e.g. a start at 1000 and a call at 1450 gives the value
        // "450".
        val requestDurationMs = System.currentTimeMillis() - requestStartTime
        val request = MetricLoggingRequest(
            name = metric,
            value = requestDurationMs.toString(),
            utc_timestamp = JalteZoSDKUtils.getUTCTimestamp(),
            dimensions = dimensions
        )
        // Sending is left to the metric logger, which authenticate initialises in its success
        // branch.
        JalteZoSDKMinimalistMetricLogger.logMetric(request)
    }
}
