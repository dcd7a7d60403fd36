/*
 * Yields a multipart form field additionalData holding the given string unchanged; the request
 * argument is ignored.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

class AdditionalDataPart(private val additionalData: String) : Function1<Request, InlineDataPart> {
    override fun invoke(request: Request): InlineDataPart {
        return InlineDataPart(additionalData, name = "additionalData")
    }
}
