package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

object JaltezoSdkFlagPart : Function1<Request, InlineDataPart> {
    /**
     * Every request gets form field isJaltezoSdk with the literal text true.
     */
    override fun invoke(request: Request): InlineDataPart {
        return InlineDataPart("true", "isJaltezoSdk")
    }
}
