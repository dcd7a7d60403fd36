package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request
import com.jaltezo.sdk.JalteZo

object SkipStepJourneyIdPart : (Request) -> InlineDataPart {

    /**
     * Reads JalteZo.journeyInfo on each call, so the current journey id is sent.
     */
    override fun invoke(request: Request): InlineDataPart = InlineDataPart(JalteZo.journeyInfo.journeyId, "journeyId")
}
