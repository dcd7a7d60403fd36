package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request
import com.jaltezo.sdk.data.models.Step

class StepTypePart2(private val stepType: Step.StepType) : Function1<Request, InlineDataPart> {
    override fun invoke(p1: Request): InlineDataPart {
        // Uses the name property, so stepType must be non-null here.
        return InlineDataPart(stepType.name, name = "stepType")
    }
}
