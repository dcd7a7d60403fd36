package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

internal object JaltezoSdkFlagPart2 : Function1<Request, InlineDataPart> {
    override fun invoke(p1: Request): InlineDataPart {
        // The flag is sent as the text "true", not as a boolean.
        return InlineDataPart("true", name = "isJaltezoSdk")
    }
}
