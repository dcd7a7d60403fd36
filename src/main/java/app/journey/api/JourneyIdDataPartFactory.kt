package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

internal class JourneyIdDataPartFactory(private val journeyId: String) :
    Function1<Request, InlineDataPart> {
    /**
     * Sends the journeyId field, visible only inside this module.
     */
    override fun invoke(request: Request): InlineDataPart {
        return InlineDataPart(journeyId, "journeyId")
    }
}
