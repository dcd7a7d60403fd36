/*
 * Runs AUTO journeys into failures on a phone-sized screen. An upload the backend cannot read
 * comes back as a failed rule: it is shown on the steps menu row and in the error feedback screen,
 * and Retake returns to capture. An unknown journey id makes the resume fail with 404, which is
 * shown in a dialog and also reported to the host. Restart goes back through the intro, fails the
 * same way, and adds a second error event.
 */
package com.jaltezo.sdk.journey

import app.capture.quality.DocumentCaptureFragment
import app.capture.quality.DocumentConfirmFragment
import app.errorfeedback.ui.ErrorFeedbackFragment
import app.ui.steps.StepsMenuFragment
import com.jaltezo.sdk.intro.JalteZoSDKIntroActivity
import com.jaltezo.test.JourneyRun.dialog
import com.jaltezo.test.JourneyRun.file
import com.jaltezo.test.JourneyRun.host
import com.jaltezo.test.JourneyRun.next
import com.jaltezo.test.JourneyRun.pick
import com.jaltezo.test.JourneyRun.screen
import com.jaltezo.test.JourneyRun.tap
import com.jaltezo.test.JourneyRun.texts
import com.jaltezo.test.JourneyRun.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A step the server's rule fails, and server errors, in AUTO journeys (a phone-sized screen shows the feedback's bullets). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AutoJourneyErrorsTest {

    @Test
    fun unreadableUploadShowsTheErrorFeedbackAndRetakeGoesBackToCapture() {
        val journey = next<JalteZoSDKJourneyActivity>(host("menu-flow"))
        tap(journey, "Proof of address")
        tap(journey, "Upload from gallery")
        // Bytes that are not an image, so the backend cannot read the upload.
        pick(journey, file("not a picture".toByteArray()))
        waitFor("the confirm screen") { screen(journey) as? DocumentConfirmFragment }
        tap(journey, "Next")
        waitFor("the menu again") { screen(journey) as? StepsMenuFragment }
        // The step's row tells the failed rule; tapping it opens the feedback
        tap(journey, "Image not readable")
        val feedback = waitFor("the error feedback") { screen(journey) as? ErrorFeedbackFragment }
        assertEquals(listOf("Proof of address", "The picture could not be read. Please take it again.", "Tips",
            "Use a JPEG or PNG picture", "Keep the whole document in the frame", "Retake"),
            texts(feedback.requireView()).filter { it.isNotEmpty() })
        tap(journey, "Retake")
        // Retake reopens the capture screen for step 23 itself.
        waitFor("the capture screen") { (screen(journey) as? DocumentCaptureFragment)?.takeIf { journey.viewModel.currentStep?.stepId == 23 } }
    }

    @Test
    fun serverErrorShowsTheRemoteErrorDialogAndRestartStartsTheJourneyAgain() {
        // A journey the server does not know: its resume fails
        val app = host("menu-flow", journeyId = "no-such-journey")
        val journey = next<JalteZoSDKJourneyActivity>(app)
        // dialog() returns the message of the dialog shown.
        assertEquals("Not Found", dialog())
        assertEquals(listOf("error 404: Not Found"), app.events)
        // Restart: the journey screens close, the intro opens and starts the journey again
        assertTrue(journey.isFinishing)
        val intro = next<JalteZoSDKIntroActivity>(journey)
        tap(intro, "Start")
        next<JalteZoSDKJourneyActivity>(intro)
        assertEquals("Not Found", dialog())
        // The second failure adds a second 404 to the same host's events.
        assertEquals(listOf("error 404: Not Found", "error 404: Not Found"), app.events)
    }
}
