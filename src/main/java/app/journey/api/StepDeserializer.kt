/*
 * Lets Fuel parse a response body into a Step using the supplied Gson. Gson yields null for an
 * empty body.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltezo.sdk.data.models.Step
import java.io.Reader

class StepDeserializer(private val gson: Gson) : ResponseDeserializable<Step> {
    override fun deserialize(reader: Reader): Step? = gson.fromJson(reader, object : TypeToken<Step?>(){}.type)
}
