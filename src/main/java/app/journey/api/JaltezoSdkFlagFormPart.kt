package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

/**
 * Form part flagging that the request comes from the JalteZo SDK.
 */
object JaltezoSdkFlagFormPart : Function1<Request, InlineDataPart> {
    override fun invoke(request: Request): InlineDataPart {
        return InlineDataPart("true", name = "isJaltezoSdk")
    }

}
