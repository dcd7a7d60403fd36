/*
 * A request callback that ignores the request and does nothing.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.Request

object NoOpRequestInterceptor: Function1<Request, Unit> {
    override fun invoke(request: Request) = Unit
}
