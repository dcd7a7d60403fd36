/*
 * Gives every request the same form field named journeyId, holding the value passed to the
 * constructor.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

class JourneyIdDataPart(private val journeyId: String): Function1<Request, InlineDataPart> {

    override fun invoke(request: Request): InlineDataPart {
        return InlineDataPart(journeyId, "journeyId")
    }
}
