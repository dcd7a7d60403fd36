package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

internal object JaltezoSdkFlagPartFactory : Function1<Request, InlineDataPart> {
    /**
     * Same isJaltezoSdk=true field as JaltezoSdkFlagPart, visible only inside this module.
     */
    override fun invoke(p1: Request): InlineDataPart {
        return InlineDataPart("true", "isJaltezoSdk")
    }
}
