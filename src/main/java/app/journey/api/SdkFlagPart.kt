package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

object SdkFlagPart : (Request) -> InlineDataPart {
    /**
     * Always sends the string "true" under the field "isJaltezoSdk".
     */
    override fun invoke(request: Request): InlineDataPart =
        InlineDataPart(
            content = true.toString(),
            name = "isJaltezoSdk"
        )
}
