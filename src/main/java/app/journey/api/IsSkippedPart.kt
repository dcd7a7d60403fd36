/*
 * Sends the multipart field "isSkipped" with the fixed string "1", not a boolean literal.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

object IsSkippedPart: (Request) -> InlineDataPart {
    override fun invoke(request: Request) = InlineDataPart("1", "isSkipped")
}
