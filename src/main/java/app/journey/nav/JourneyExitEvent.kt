/*
 * Navigation event type that carries no data of its own.
 */
package app.journey.nav

import com.jaltezo.common.events.NavEvent

class JourneyExitEvent : NavEvent()
