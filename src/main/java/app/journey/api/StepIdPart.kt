/*
 * Sends the given step id string as the inline multipart field "stepId" each time a request
 * invokes this part.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

class StepIdPart(private val stepId: String) : (Request) -> InlineDataPart {
    override fun invoke(request: Request): InlineDataPart =
        InlineDataPart(
            content = stepId,
            name = "stepId"
        )
}
