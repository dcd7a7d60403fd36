/*
 * Sends "imageName" as the step type's toString(), an underscore, then the index. Index 3 ends the
 * value in "_3".
 */
package app.journey.api

import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request
import com.jaltezo.sdk.data.models.Step

class ImageNamePart(private val stepType: Step.StepType, private val index: Int): (Request) -> InlineDataPart  {
    override fun invoke(request: Request): InlineDataPart {
        return InlineDataPart("${stepType}" + "_" + "${index}", "imageName")
    }
}
