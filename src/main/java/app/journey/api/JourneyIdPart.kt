/*
 * Supplies the journey id from JalteZo.journeyInfo as the inline form field "journeyId", reading
 * it each time a request invokes the part.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request
import com.jaltezo.sdk.JalteZo

object JourneyIdPart : (Request) -> InlineDataPart {
    override fun invoke(request: Request): InlineDataPart =
        InlineDataPart(
            content = JalteZo.journeyInfo.journeyId,
            name = "journeyId"
        )
}
