/*
 * Tests the journey summary from both ends: JourneySummaryDeserializer turns the server's JSON
 * into JourneySummaryInternal, which toJourneySummary maps to the public model, and
 * JourneySummaryCallback turns a failed fuel request into a JalteZoSDKError on the waiting
 * continuation.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.HttpException
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.jaltezo.common.Constants
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JourneySummaryInternal
import com.jaltezo.sdk.data.models.StepStatus
import com.jaltezo.sdk.data.models.WorkflowMode
import java.io.IOException
import java.io.StringReader
import java.net.URL
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JourneySummaryTest {

    @Test
    fun summaryIsParsedAndHandedToTheHostWithRecognition() {
        // Definition fields every step carries, spliced into each step with $step.
        val step = """"user_prompt": "", "user_prompt_title": "", "selfie_actions": {}"""
        // Three steps: a concluded, submitted document with recognition, a selfie in progress, and
        // a finish step with no result.
        val json = """{"is_completed": false, "journey_id": "j1", "polling_period_ms": 1500,
            "definition": {"total_steps": 3, "workflow_mode": "MENU_BASED"},
            "result": {"allow_finish": true, "allow_continue_later": true, "completed_steps": 1},
            "step_summaries": [
              {"definition": {"step_id": 1, "step_type": "Document", "document_side": "Front", $step},
               "result": {"is_concluded": true, "status": "SUBMITTED", "attempt_id": "a1"},
               "recognition": {"issuing_country_code": "NLD", "document_type": "passport"}},
              {"definition": {"step_id": 2, "step_type": "Selfie", $step},
               "result": {"is_concluded": false, "status": "IN_PROGRESS"}},
              {"definition": {"step_id": 3, "step_type": "Finish", $step}}]}"""

        val internal = JourneySummaryDeserializer(Gson()).deserialize(StringReader(json))
        assertEquals(listOf(1, 2, 3), internal.steps?.map { it.stepId })
        // The finish step stays in steps and is also exposed as finishStep.
        assertEquals(3, internal.finishStep?.stepId)
        // Only step 1 has is_concluded true, so one is concluded and allStepsConcluded is false.
        assertEquals(1, internal.getStepsConcludedCount())
        assertFalse(internal.allStepsConcluded())

        val summary = internal.toJourneySummary()
        assertEquals("j1", summary.journeyId)
        assertEquals(3, summary.journeyDefinition?.totalSteps)
        // workflow_mode's string becomes the WorkflowMode constant of the same name.
        assertEquals(WorkflowMode.MENU_BASED, summary.journeyDefinition?.workflowMode)
        assertEquals(true, summary.journeyResult?.allowFinish)
        assertEquals(1, summary.journeyResult?.completedSteps)
        val first = summary.stepSummaries!![0]
        assertEquals(1, first.definition.stepId)
        assertEquals(StepStatus.SUBMITTED, first.result?.status)
        // recognition sits beside result in the JSON but ends up under the step's result.
        assertEquals("NLD", first.result?.recognition?.issuingCountryCode)
        assertEquals(StepStatus.IN_PROGRESS, summary.stepSummaries!![1].result?.status)
        // A step without a result object keeps a null result.
        assertNull(summary.stepSummaries!![2].result)
    }

    @Test
    fun failedSummaryRequestReachesTheCallerAsSdkError() {
        val url = URL(Constants.GET_JOURNEY_SUMMARY + "/j1")
        // Runs the callback directly with a failed Result and returns the error it resumed the
        // continuation with.
        fun failWith(response: Response, cause: Throwable): JalteZoSDKError {
            var outcome: kotlin.Result<JourneySummaryInternal>? = null
            // A bare Continuation catches the outcome, so no coroutine scope is needed; outcome
            // must be set before the callback returns.
            JourneySummaryCallback(Continuation(EmptyCoroutineContext) { outcome = it })
                .invoke(url.toString().httpGet(), response, Result.Failure(FuelError.wrap(cause, response)))
            // The cast fails the test if the failure is any other exception type.
            return outcome!!.exceptionOrNull() as JalteZoSDKError
        }

        // No response at all (offline, timeout) is the SDK's internal error.
        assertEquals(44, failWith(Response.error(url), IOException("offline")).errorCode)
        // An HTTP failure keeps its status and message.
        val notFound = failWith(Response(url, 404, "Not Found"), HttpException(404, "Not Found"))
        assertEquals(404, notFound.errorCode)
        assertEquals("Not Found", notFound.message)
    }
}
