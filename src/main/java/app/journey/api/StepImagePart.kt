package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request
import com.jaltezo.sdk.data.models.Step

class StepImagePart(private val stepType: Step.StepType?, private val stepId: Int) :
    Function1<Request, InlineDataPart> {
    override fun invoke(request: Request): InlineDataPart {
        // The value is the step type and stepId joined by an underscore; a null type gives
        // "null_0".
        return InlineDataPart("${stepType}_$stepId", name = "imageName")
    }
}
