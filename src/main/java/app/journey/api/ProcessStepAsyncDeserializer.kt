/*
 * Parses a JSON response body into a ProcessStepAsyncResponse with the injected Gson, so Fuel can
 * use it as a response deserializer.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltezo.sdk.data.models.ProcessStepAsyncResponse
import java.io.Reader

class ProcessStepAsyncDeserializer(private val gson: Gson) :
    ResponseDeserializable<ProcessStepAsyncResponse> {
    override fun deserialize(reader: Reader) = gson.fromJson<ProcessStepAsyncResponse>(
        reader,
        ProcessStepAsyncTypeToken().type
    )

    /**
     * Subclassing TypeToken lets its type argument be read at runtime, and that type is handed to
     * Gson.
     */
    private class ProcessStepAsyncTypeToken : TypeToken<ProcessStepAsyncResponse>()
}
