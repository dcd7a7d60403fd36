/*
 * Holds one shared map from a class to a handler that takes any value.
 */
package app.journey.nav

import kotlin.reflect.KClass

object EventHandlerRegistry {
  val handlers = mutableMapOf<KClass<*>, (Any) -> Unit>()
}
