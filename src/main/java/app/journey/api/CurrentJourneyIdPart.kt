/*
 * Yields a journeyId form field read from JalteZo.journeyInfo on each call, so it follows whatever
 * journey was stored last.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request
import com.jaltezo.sdk.JalteZo

internal object CurrentJourneyIdPart : Function1<Request, InlineDataPart> {
    override fun invoke(request: Request): InlineDataPart {
        return InlineDataPart(JalteZo.journeyInfo.journeyId, name = "journeyId")
    }
}
