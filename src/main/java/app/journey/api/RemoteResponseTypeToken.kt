/*
 * Captures RemoteResponse as a Gson type token for deserializing response bodies.
 */
package app.journey.api

import com.google.gson.reflect.TypeToken
import com.jaltezo.sdk.data.models.RemoteResponse

class RemoteResponseTypeToken : TypeToken<RemoteResponse>()
