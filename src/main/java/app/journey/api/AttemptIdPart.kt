/*
 * Yields a multipart form field attemptId holding the attempt number as decimal text, so 42
 * becomes "42".
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

internal class AttemptIdPart(private val attemptId: Long) :
    Function1<Request, InlineDataPart> {
    override fun invoke(request: Request): InlineDataPart {
        return InlineDataPart(attemptId.toString(), name = "attemptId")
    }
}
