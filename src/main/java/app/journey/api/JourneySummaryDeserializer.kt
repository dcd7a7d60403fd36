/*
 * Lets Fuel parse a response body as JourneySummaryInternal by giving the reader and a
 * TypeToken-derived type to the injected Gson; malformed JSON makes Gson throw.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltezo.sdk.data.models.JourneySummaryInternal
import java.io.Reader

class JourneySummaryDeserializer(private val gson: Gson) :
    ResponseDeserializable<JourneySummaryInternal> {
    class JourneySummaryTypeToken : TypeToken<JourneySummaryInternal>()

    override fun deserialize(reader: Reader): JourneySummaryInternal {
        val type = JourneySummaryTypeToken().type

        return gson.fromJson(reader, type)
    }
}
