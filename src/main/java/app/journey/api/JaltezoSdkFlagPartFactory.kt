package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request

internal object JaltezoSdkFlagPartFactory : Function1<Request, InlineDataPart> {
    /**
     * Sends the isJaltezoSdk field as "true", visible only inside this module.
     */
    override fun invoke(request: Request): InlineDataPart {
        return InlineDataPart("true", "isJaltezoSdk")
    }
}
