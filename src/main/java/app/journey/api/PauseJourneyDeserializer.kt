/*
 * Parses a pause-journey response body as JSON into a RemoteResponse with Gson, using
 * RemoteResponseTypeToken for the target type.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.jaltezo.sdk.data.models.RemoteResponse
import java.io.Reader

class PauseJourneyDeserializer(private val gson: Gson) : ResponseDeserializable<RemoteResponse> {
    override fun deserialize(reader: Reader): RemoteResponse? =
        gson.fromJson(reader, RemoteResponseTypeToken().type)
}
