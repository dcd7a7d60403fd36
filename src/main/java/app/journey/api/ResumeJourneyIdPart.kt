/*
 * Yields a journey_id form field holding the id given at construction, not the stored current
 * journey.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

class ResumeJourneyIdPart(private val journeyId: String) : Function1<Request, InlineDataPart> {
    override fun invoke(request: Request): InlineDataPart {
        return InlineDataPart(journeyId, name = "journey_id")
    }
}
