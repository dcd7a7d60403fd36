@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.journey

import com.jaltezo.sdk.data.models.Step
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ResumeStepContinuation(private val viewModel: JourneyViewModel, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var savedStep: Any? = null
    var savedResult: Any? = null
    var result: Any? = null
    var resumeLabel: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flags the suspended call as being resumed
        resumeLabel = resumeLabel or Integer.MIN_VALUE
        // The null step is passed because the resumed call continues from the state held in this
        // object, not from a new argument.
        return viewModel.uploadStep(null as Step?, this)
    }
}
