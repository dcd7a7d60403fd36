/*
 * A Fuel deserializer that reads a RemoteResponse from the response body with the given Gson
 * instance, whose configuration decides field naming and adapters.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltezo.sdk.data.models.RemoteResponse
import java.io.Reader

/**
 * Subclassing TypeToken keeps the generic type at runtime, so Gson knows to build RemoteResponse.
 */
class ConfirmStepDeserializer(private val gson: Gson) : ResponseDeserializable<RemoteResponse> {
    override fun deserialize(reader: Reader): RemoteResponse {
        // A new token is made on each call; it only carries the type.
        val token = RemoteResponseTypeToken()
        return gson.fromJson(reader, token.type)
    }

    class RemoteResponseTypeToken : TypeToken<RemoteResponse>()
}
