/*
 * Sends the step type's enum constant name as the field "stepType". A toString() override does not
 * affect it.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request
import com.jaltezo.sdk.data.models.Step

class StepTypePart(private val stepType: Step.StepType): (Request) -> InlineDataPart {
    override fun invoke(request: Request): InlineDataPart {
        return InlineDataPart(stepType.name, "stepType")
    }
}
