package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

/**
 * Always sends the field "responseVersion" as the string "3"; the request is unused.
 */
object ResponseVersionPart: (Request) -> InlineDataPart {
    override fun invoke(request: Request) = InlineDataPart("3", "responseVersion")
}
