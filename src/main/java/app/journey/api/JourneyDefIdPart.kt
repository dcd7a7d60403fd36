package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request
import com.jaltezo.sdk.JalteZo

/**
 * Reads JalteZo.journeyDefinitionId on each invoke, so every request gets the current value.
 */
object JourneyDefIdPart: (Request) -> InlineDataPart {
    override fun invoke(request: Request) = InlineDataPart(JalteZo.journeyDefinitionId, "journeyDefId")
}
