/*
 * Parses a JSON response body into a StartJourneyResponse with the injected Gson, so Fuel can use
 * it as a response deserializer.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltezo.sdk.data.models.StartJourneyResponse
import java.io.Reader

class ResumeJourneyDeserializer(private val gson: Gson) :
    ResponseDeserializable<StartJourneyResponse> {
    override fun deserialize(reader: Reader) = gson.fromJson<StartJourneyResponse>(
        reader,
        StartJourneyTypeToken().type
    )

    /**
     * The subclass's type argument is read at runtime and passed to Gson.
     */
    private class StartJourneyTypeToken : TypeToken<StartJourneyResponse>()
}
