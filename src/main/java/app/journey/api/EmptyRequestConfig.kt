/*
 * A no-op request configurator for places that require a (Request) -> Unit.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.Request

object EmptyRequestConfig : (Request) -> Unit {
    override fun invoke(request: Request) {
        // Do nothing
    }
}
