/*
 * Supplies the step id, as its decimal string, as a multipart form field named stepId.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

class SkipStepIdPart(private val stepId: Int) : (Request) -> InlineDataPart {

    override fun invoke(request: Request): InlineDataPart = InlineDataPart(stepId.toString(), "stepId")
}
