/*
 * Lets Fuel parse a response body as UploadDataUrlResponse through the injected Gson, the same
 * type that UploadDataUrlCallback then checks for an upload URL.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltezo.sdk.data.models.UploadDataUrlResponse
import java.io.Reader

class RequestDataUrlDeserializer(private val gson: Gson) :
    ResponseDeserializable<UploadDataUrlResponse> {
    override fun deserialize(reader: Reader): UploadDataUrlResponse {
        val type = UploadDataUrlTypeToken().type

        return gson.fromJson(reader, type)
    }

    class UploadDataUrlTypeToken : TypeToken<UploadDataUrlResponse>()
}
