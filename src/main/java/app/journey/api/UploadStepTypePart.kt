/*
 * Yields a stepType form field from stepType.name, whereas StepImagePart interpolates the type
 * itself into its imageName value.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request
import com.jaltezo.sdk.data.models.Step

class UploadStepTypePart(private val stepType: Step.StepType) : Function1<Request, InlineDataPart> {
    override fun invoke(request: Request): InlineDataPart {
        return InlineDataPart(stepType.name, name = "stepType")
    }
}
