package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

internal class JourneyIdDataPartFactory(private val journeyId: String) :
    Function1<Request, InlineDataPart> {
    /**
     * Same journeyId field as JourneyIdDataPart, but visible only inside this module.
     */
    override fun invoke(p1: Request): InlineDataPart {
        return InlineDataPart(journeyId, "journeyId")
    }
}
