/*
 * Reads a JSON response body into a StartJourneyResponse with the supplied Gson, getting the
 * target Type from a private TypeToken subclass. The return type is nullable because Gson's
 * fromJson can return null.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltezo.sdk.data.models.StartJourneyResponse
import java.io.Reader

class StartJourneyDeserializer(private val gson: Gson) :
    ResponseDeserializable<StartJourneyResponse> {

    override fun deserialize(reader: Reader): StartJourneyResponse? {
        return gson.fromJson(reader, StartJourneyTypeToken().type)
    }

    private class StartJourneyTypeToken :
        TypeToken<StartJourneyResponse>()
}
