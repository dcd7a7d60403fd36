package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

/**
 * Same field and value as IsJaltezoSdkPart: "isJaltezoSdk" set to "true".
 */
object IsJaltezoSdkFlagPart: (Request) -> InlineDataPart {
    override fun invoke(request: Request) = InlineDataPart("true", "isJaltezoSdk")
}
