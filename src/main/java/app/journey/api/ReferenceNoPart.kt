/*
 * Supplies the reference number as a multipart form field named referenceNo; the request argument
 * is unused.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

class ReferenceNoPart(private val referenceNo: String) : (Request) -> InlineDataPart {

    override fun invoke(request: Request): InlineDataPart = InlineDataPart(referenceNo, "referenceNo")
}
