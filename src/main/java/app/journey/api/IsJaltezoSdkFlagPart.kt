/*
 * A stateless singleton. Each invoke builds a new part with the same constant value, whatever
 * request is passed.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

/**
 * Sends "isJaltezoSdk" as "true".
 */
object IsJaltezoSdkFlagPart: (Request) -> InlineDataPart {
    override fun invoke(request: Request) = InlineDataPart("true", "isJaltezoSdk")
}
