/*
 * Carries SDK failures as an exception with a numeric code, and converts Fuel network errors into
 * it so callers handle one error type.
 */
package com.jaltezo.sdk.data.models

import com.github.kittinunf.fuel.core.FuelError

/**
 * Error handed to the host app: one of the JalteZoErrorCode values, or an HTTP status.
 */
class JalteZoSDKError(
    val errorCode: Int,
    override val message: String?
) : Exception(message) {

    companion object {
        /**
         * Status -1 (no response) gives 44; any other status is kept as the code, with the
         * response message.
         */
        fun fromFuelError(error: FuelError): JalteZoSDKError {
            // Example: a 404 response becomes errorCode 404 with the response's message, so HTTP
            // statuses and SDK codes share the errorCode field.
            return when (val status = error.response.statusCode) {
                -1 -> JalteZoSDKError(
                    JalteZoErrorCode.INTERNAL_ERROR,
                    "An unexpected error occurred at server side while processing the request. " +
                            "Please contact technical support for further assistance."
                )
                else -> JalteZoSDKError(status, error.response.responseMessage)
            }
        }
    }
}
