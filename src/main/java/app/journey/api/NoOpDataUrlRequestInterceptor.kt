/*
 * A singleton Fuel request hook that does nothing, for places where a hook must be supplied.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.Request

object NoOpDataUrlRequestInterceptor : Function1<Request, Unit> {
    /**
     * Leaves the request untouched wherever a Request-to-Unit hook is expected.
     */
    override fun invoke(request: Request) {
        // do nothing
    }
}
