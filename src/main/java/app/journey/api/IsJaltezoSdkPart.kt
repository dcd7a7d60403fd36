package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

/**
 * Sends "isJaltezoSdk" as "true", the same field and value as IsJaltezoSdkFlagPart.
 */
object IsJaltezoSdkPart: (Request) -> InlineDataPart {
    override fun invoke(request: Request) = InlineDataPart("true", "isJaltezoSdk")
}
