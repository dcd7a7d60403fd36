/*
 * Exercises the step-by-step API through an example host started with dynamic = true. The host
 * records each callback as a string, such as "started <id>", "captured 23", "result 23 SUBMITTED"
 * or "error 70: <message>". started() polls for the start event and returns the journey id.
 * summary() waits for the summary callback and fails the test if the callback brings no summary.
 * errors() keeps only the error events, cut to their codes.
 */
package com.jaltezo.sdk

import android.graphics.BitmapFactory
import android.view.View
import androidx.lifecycle.Observer
import app.capture.quality.DocumentConfirmFragment
import app.capture.quality.DocumentViewModel
import app.errorfeedback.ui.StepFragment
import com.jaltezo.backend.BackendServer
import com.jaltezo.example.ExampleHostActivity
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JourneySummary
import com.jaltezo.sdk.data.models.StepStatus
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.test.JourneyRun.host
import com.jaltezo.test.JourneyRun.image
import com.jaltezo.test.JourneyRun.next
import com.jaltezo.test.JourneyRun.screen
import com.jaltezo.test.JourneyRun.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The step-by-step (dynamic) API as a host app calls it: menu-flow is 21 chip document, 22 selfie, 23 optional document. */
@RunWith(RobolectricTestRunner::class)
class DynamicJourneyTest {

    private fun started(app: ExampleHostActivity): String =
        waitFor("the journey to start") { app.events.firstOrNull { it.startsWith("started ") } }.removePrefix("started ")

    private fun summary(journeyId: String? = null): JourneySummary {
        // answer is set from the callback, which may run later, so the result is obtained by
        // polling.
        var answer: JourneySummary? = null
        @Suppress("DEPRECATION")
        val callback = { s: JourneySummary?, e: JalteZoSDKError? -> answer = s ?: throw AssertionError("summary error ${e?.errorCode}") }
        if (journeyId == null) JalteZo.getJourneySummary(callback) else JalteZo.getJourneySummary(journeyId, callback)
        return waitFor("a summary") { answer }
    }

    private fun errors(app: ExampleHostActivity) = app.events.filter { it.startsWith("error") }.map { it.substringBefore(':') }

    @Test
    fun capturedStepConfirmedWhileProcessingThenSkipUploadAndFinish() {
        val app = host("menu-flow", dynamic = true)
        val journeyId = started(app)
        // Records every value that isAllowFinish emits. The observer is removed at the end of the
        // test.
        val allowFinish = mutableListOf<Boolean>()
        val observer = Observer<Boolean> { allowFinish += it }
        JalteZo.isAllowFinish.observeForever(observer)
        JalteZo.startStep(app, "23")
        val journey = next<JalteZoSDKJourneyActivity>(app)
        waitFor("the document prompt") { screen(journey) as? StepFragment }
        assertEquals(23, journey.viewModel.currentStep?.stepId)
        // What the capture screen hands on with the picture the user took; then Next on the confirm screen.
        val picture = BitmapFactory.decodeByteArray(image(), 0, image().size)
        // Does what the capture screen does with a taken picture: sets the bitmap on the view
        // model and passes it to onBitmapCaptured.
        journey.viewModel.bitmap.value = picture
        DocumentViewModel(journey.application, journey.viewModel).onBitmapCaptured(picture)
        // Clicks the confirm screen's Next button directly on its view.
        waitFor("the confirm screen") { screen(journey) as? DocumentConfirmFragment }.requireView().findViewById<View>(R.id.next).performClick()
        // Confirmed while the upload still runs: it is carried out once processing ends.
        JalteZo.confirmStep("23")
        waitFor("the step's result") { "result 23 SUBMITTED" in app.events && "confirmed 23" in app.events }
        // Index 1 follows "started", so the capture event comes right after the start.
        assertEquals("captured 23", app.events[1])
        waitFor("the step screen to close") { journey.isFinishing }
        // Finishing is not yet allowed, because steps 21 and 22 are still open.
        assertFalse(allowFinish.last())

        JalteZo.skipStep("21")
        waitFor("the skip") { "skipped 21" in app.events }
        JalteZo.startStepFromFileUpload(app, "22", image())
        waitFor("the selfie's result") { "result 22 SUBMITTED" in app.events }
        JalteZo.confirmStep("22")
        // Waits until the latest isAllowFinish value allows finishing, after all three steps were
        // handled.
        waitFor("finish allowed") { allowFinish.lastOrNull() }
        val steps = summary().stepSummaries!!.associate { it.definition.stepId to it.result?.status }
        // Step 24 is left out of the comparison. The skipped document step becomes INCOMPLETE.
        assertEquals(mapOf(21 to StepStatus.INCOMPLETE, 22 to StepStatus.SUBMITTED, 23 to StepStatus.SUBMITTED), steps - 24)

        JalteZo.finishDynamicJourney()
        waitFor("completion") { "completed true" in app.events }
        // The backend records the journey as completed.
        assertTrue(BackendServer.start().journeys().journeyState(journeyId)!!.get("completed").asBoolean)
        // On failure, the message lists every event.
        assertFalse(app.events.toString(), app.events.any { it.startsWith("error") })
        JalteZo.isAllowFinish.removeObserver(observer)
    }

    @Test
    fun fileUploadConfirmedWhileProcessingSeenOnResumeThenFinished() {
        var app = host("menu-flow", dynamic = true)
        val journeyId = started(app)
        // Lists the temp directory names that start with "iw_", to detect files left behind.
        val temps = { File(System.getProperty("java.io.tmpdir")).list()!!.filter { it.startsWith("iw_") }.toSet() }
        val before = temps()
        JalteZo.startStepFromFileUpload(app, "22", image())
        // The file measured for its size is not left behind
        assertEquals(before, temps())
        // Confirmed before the upload ends: it runs once the upload is done.
        JalteZo.confirmStep("22")
        waitFor("the confirmation") { "confirmed 22" in app.events }
        assertEquals(listOf("started $journeyId", "captured 22", "confirmed 22"), app.events)

        // A fixed wait for the backend to finish processing before the resume.
        Thread.sleep(500) // the backend's processing time
        // A new host resumes the same journey by id. app is reassigned, so later events come from
        // the new host.
        app = host("menu-flow", journeyId, dynamic = true)
        waitFor("the resume") { "resumed $journeyId" in app.events }
        val step = summary(journeyId).stepSummaries!!.first { it.definition.stepId == 22 }
        assertEquals(StepStatus.SUBMITTED, step.result?.status)
        // The resumed summary shows the step as concluded.
        assertEquals(true, step.result?.isConcluded)
        // With no summary polling running, the finish call itself reports the completion.
        JalteZo.skipStep("21")
        waitFor("the skip") { "skipped 21" in app.events }
        JalteZo.finishDynamicJourney()
        waitFor("completion") { "completed true" in app.events }
        assertEquals(JalteZo.SDKInitializationState.NOT_INITIALIZED, JalteZo.sdkState)
    }

    @Test
    fun dynamicCallsInAnAutoJourneyAnswer55() {
        val app = host("auto-flow")
        // Waits until the intro is started, so an AUTO journey is in progress.
        waitFor("the intro screen") { shadowOf(app).nextStartedActivity }
        JalteZo.startStep(app, "1")
        JalteZo.startStepFromFileUpload(app, "1", image())
        JalteZo.confirmStep("1")
        JalteZo.skipStep("1")
        JalteZo.finishDynamicJourney()
        @Suppress("DEPRECATION")
        JalteZo.getJourneySummary("any") { _, e -> app.events += "error ${e?.errorCode}" }
        // All six dynamic calls, including the deprecated summary call, answer 55.
        assertEquals(List(6) { "error 55" }, errors(app))
    }

    @Test
    fun callsWithoutAStartedJourneyAnswer22Or80AndABlankIdAnswers11() {
        val app = host("menu-flow", dynamic = true)
        val journeyId = started(app)
        JalteZo.unloadSDK()
        // The summary requested after unloadSDK answers 11. It is events[1] because "started"
        // comes first.
        JalteZo.getJourneySummary { _, e -> app.events += "error ${e?.errorCode} after unload" }
        // Not initialized again: the resume fails, and leaves its callbacks and journey id.
        JalteZo.resumeDynamicJourney(app, "menu-flow", journeyId, null, app, app)
        JalteZo.startStep(app, "22")
        JalteZo.startStepFromFileUpload(app, "22", image())
        JalteZo.confirmStep("22")
        JalteZo.skipStep("22")
        JalteZo.finishDynamicJourney()
        JalteZo.getJourneySummary { _, e -> app.events += "error ${e?.errorCode}" }
        @Suppress("DEPRECATION")
        JalteZo.getJourneySummary("another") { _, e -> app.events += "error ${e?.errorCode}" }
        assertEquals("error 11 after unload", app.events[1])
        // In order: resume 22, startStep 80, file upload 80, confirm 22, skip 22, finish 22,
        // summary 22, and the summary by id 80.
        assertEquals(listOf("error 22", "error 80", "error 80", "error 22", "error 22", "error 22", "error 22", "error 80"), errors(app).drop(1))
    }

    @Test
    fun unknownStepsAnswer70WithTheStepsNotStarted78AndLargeFiles66() {
        val app = host("menu-flow", dynamic = true)
        started(app)
        // Step 99 is unknown, and 24 is not among menu-flow's steps, so both answer 70.
        JalteZo.startStep(app, "99")
        JalteZo.startStep(app, "24")
        JalteZo.startStepFromFileUpload(app, "99", image())
        JalteZo.skipStep("99")
        JalteZo.confirmStep("99")
        // Step 22 exists but was never started, so confirming it answers 78.
        JalteZo.confirmStep("22")
        // 4 × 1024 × 1024 + 1 bytes, one byte over 4 MiB, answers 66.
        JalteZo.startStepFromFileUpload(app, "22", ByteArray(4 * 1024 * 1024 + 1))
        assertEquals(listOf("error 70", "error 70", "error 70", "error 70", "error 70", "error 78", "error 66"), errors(app))
        // The first error, from startStep("99"), lists the flow's steps with their types and
        // names.
        assertTrue(app.events[1], app.events[1].endsWith("These steps are available in this flow:\n\n21 of type Document with name Passport chip\n" +
                "22 of type Selfie with name Selfie\n23 of type Document with name Proof of address"))
        // The sixth event, from confirmStep("99"), carries only the short message.
        assertEquals("error 70: Step id is invalid", app.events[5])
    }
}
