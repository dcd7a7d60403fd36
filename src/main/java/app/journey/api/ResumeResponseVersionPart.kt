/*
 * Yields a response_version form field with the fixed text "3", the same on every request.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

internal object ResumeResponseVersionPart : Function1<Request, InlineDataPart> {
    override fun invoke(request: Request): InlineDataPart {
        return InlineDataPart("3", name = "response_version")
    }
}
