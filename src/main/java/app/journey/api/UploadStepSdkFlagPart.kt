/*
 * Yields the same isJaltezoSdk field as JaltezoSdkFlagFormPart, with the literal "true", marking
 * the upload as SDK-sent.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

internal object UploadStepSdkFlagPart : Function1<Request, InlineDataPart> {
    override fun invoke(request: Request): InlineDataPart {
        return InlineDataPart("true", name = "isJaltezoSdk")
    }
}
