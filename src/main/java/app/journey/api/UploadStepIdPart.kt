/*
 * Yields a stepId form field holding the step number as decimal text, so 7 becomes "7".
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

internal class UploadStepIdPart(private val stepId: Int) :
    Function1<Request, InlineDataPart> {
    override fun invoke(request: Request): InlineDataPart {
        return InlineDataPart(stepId.toString(), name = "stepId")
    }
}
