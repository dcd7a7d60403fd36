/*
 * Fetches the client SDK configuration over HTTP with Fuel, suspends the calling coroutine until
 * the response handler resumes it, and applies the result to global SDK state. fetchClientConfig
 * stamps lastStartTime, waits for the request, then in finally logs a request_time metric through
 * recordElapsedMetric, which measures from that stamp. GsonDeserializer parses the body, and
 * ConfigResponseHandler reports the status code back and copies config fields into Constants and
 * JalteZo.
 */
package app.jaltezo.ui

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltezo.common.Constants
import com.jaltezo.common.JalteZoSDKUtils
import com.jaltezo.common.log.Log
import com.jaltezo.common.metrics.Dimension
import com.jaltezo.common.metrics.MetricLoggingRequest
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.metrics.JalteZoSDKMetricLogger
import com.jaltezo.sdk.data.models.ClientSDKConfigResponse
import java.io.Reader
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object ConfigFetcher {
   /**
    * Shared by every call on this object; recordElapsedMetric measures from whatever value the
    * latest fetch wrote.
    */
   private var lastStartTime: Long = 0

   internal suspend fun fetchClientConfig(
        journeyDefId: String,
        locale: String?,
        accessToken: String,
    ) {

        Log.recordMethod()
        // Stays 200 unless the handler reports a code, so a request that throws before responding
        // is logged as 200.
        var statusCode = 200

        val parameters = listOf(
            "journeyDefId" to journeyDefId,
            "locale" to locale,
        )

        // call the client-config api
        try {
            lastStartTime = System.currentTimeMillis()

            // Suspends until ConfigResponseHandler calls resume, which it does for both success
            // and failure results.
            suspendCoroutine<Unit> { cont ->

                "https://api.vendor.example/journey/client-sdk-config"
                    .httpGet(parameters)
                    .header("authorization","Bearer $accessToken")
                    .response(GsonDeserializer(Gson()), ConfigResponseHandler(setStatusCode =  {
                        statusCode = it
                    }, cont))
            }


        } catch (e: Exception) {
            // Errors are printed and swallowed, so the caller returns normally and the metric
            // still runs in finally.
            e.printStackTrace()
        } finally {
            recordElapsedMetric("request_time",
                arrayListOf(
                    Dimension("api_url","https://api.vendor.example/journey/client-sdk-config"),
                    Dimension("response_status_code",statusCode.toString())
                )
            )
        }
    }

    internal fun recordElapsedMetric(metric: String, dimensions: ArrayList<Dimension>) {

        // Milliseconds since lastStartTime. For example, a start of 1000 and a current time of
        // 1350 give the value "350".
        val elapsedTime = System.currentTimeMillis() - lastStartTime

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

    class GsonDeserializer(private val gson: Gson) : ResponseDeserializable<ClientSDKConfigResponse> {
        /**
         * The anonymous TypeToken subclass supplies the Type that Gson needs to build
         * ClientSDKConfigResponse.
         */
        override fun deserialize(reader: Reader): ClientSDKConfigResponse? =
            gson.fromJson(reader, object : TypeToken<ClientSDKConfigResponse>() {}.type)
    }

    /**
     * Implements Fuel's response callback function type, so an instance can be passed straight to
     * response(). setStatusCode writes back into the caller's local statusCode.
     */
    class ConfigResponseHandler(
        private val setStatusCode: (Int)->Unit,
        private val continuation: Continuation<Unit>
    ) : (Request, Response, Result<ClientSDKConfigResponse, FuelError>) -> Unit {
        override fun invoke(
            request: Request,
            response: Response,
            result: Result<ClientSDKConfigResponse, FuelError>
        ){
            // Recorded before branching, so failures also report their code.
            setStatusCode(response.statusCode)

            when(result){
                is Result.Success -> {
                    val clientSDKConfig = result.value
                    // Global initialisation with the baseURL
                    val baseURL = clientSDKConfig.baseServiceUrl
                    // A null or empty baseServiceUrl keeps the existing API_BASE_URL.
                    if (!baseURL.isNullOrEmpty()) {
                        Constants.API_BASE_URL = baseURL
                    }

                    clientSDKConfig.customerId?.let { customerId ->
                        JalteZo.customerId = customerId
                        JalteZoSDKMetricLogger.addCommonDimension(
                            "customer_id",
                            JalteZo.customerId
                        )
                    }

                    // Assigned on every success, so a null introScreen clears any earlier value.
                    JalteZo.introScreenData = clientSDKConfig.introScreen
                }
                is Result.Failure -> {}
            }

            // Must be reached, or fetchClientConfig stays suspended.
            continuation.resume(Unit)
        }
    }

}
