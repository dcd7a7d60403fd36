/*
 * Sends the given string unchanged as the inline multipart field "nfcFields" whenever a request
 * invokes this part.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

class NfcFieldsPart(private val value: String) : (Request) -> InlineDataPart {
    override fun invoke(request: Request): InlineDataPart =
        InlineDataPart(
            content = value,
            name = "nfcFields"
        )
}
