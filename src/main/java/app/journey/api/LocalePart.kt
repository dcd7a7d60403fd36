/*
 * Supplies the locale string as a multipart form field named locale; the request passed in is not
 * used.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

class LocalePart(private val locale: String) : (Request) -> InlineDataPart {

    override fun invoke(request: Request): InlineDataPart = InlineDataPart(locale, "locale")
}
