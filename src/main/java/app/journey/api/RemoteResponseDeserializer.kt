/*
 * Parses a JSON response body from a Reader into a RemoteResponse with the injected Gson. The
 * private TypeToken subclass supplies the target Type that fromJson needs.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltezo.sdk.data.models.RemoteResponse
import java.io.Reader

class RemoteResponseDeserializer(private val gson: Gson) :
    ResponseDeserializable<RemoteResponse> {

    override fun deserialize(reader: Reader): RemoteResponse? {
        return gson.fromJson(reader, RemoteResponseTypeToken().type)
    }

    private class RemoteResponseTypeToken :
        TypeToken<RemoteResponse>()
}
