/*
 * Parses a response body into an UploadDataUrlResponse with the injected Gson. The anonymous
 * TypeToken subclass captures the full target type.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltezo.sdk.data.models.UploadDataUrlResponse
import java.io.Reader

class UploadDataUrlDeserializer(private val gson: Gson) : ResponseDeserializable<UploadDataUrlResponse> {
    override fun deserialize(reader: Reader): UploadDataUrlResponse? = gson.fromJson(reader, object : TypeToken<UploadDataUrlResponse>(){}.type)
}
