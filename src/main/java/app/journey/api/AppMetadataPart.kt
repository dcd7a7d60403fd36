/*
 * Sends the metadata map, serialised to a JSON object by a new Gson instance, as the multipart
 * field "appMetadata".
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request
import com.google.gson.Gson

class AppMetadataPart(private val appMetadata: HashMap<String, String>): (Request) -> InlineDataPart {
    override fun invoke(request: Request): InlineDataPart {
        return InlineDataPart(
            Gson().toJson(appMetadata),
            "appMetadata"
        )
    }
}
