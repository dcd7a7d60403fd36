/*
 * Navigation event carrying a target step type, arguments and a back-stack-clearing flag.
 */
package app.journey.nav

import com.jaltezo.common.events.NavEvent
import com.jaltezo.sdk.data.models.Step

class StepNavigationEvent(
  val stepType: Step.StepType?,
  val args: List<Any> = emptyList(),
  var clearBackstack: Boolean = false
) : NavEvent()
