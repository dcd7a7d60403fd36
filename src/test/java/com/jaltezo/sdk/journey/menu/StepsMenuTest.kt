/*
 * Runs the example host app against the backend replacement and drives the AUTO journey's steps
 * menu as a user would, on a screen fixed to phone size by the class's qualifiers. The menu and
 * rows helpers look the menu up again on each call, so they keep working after navigation replaces
 * the fragment. selfie goes through the selfie step with a gallery pick and waits for its row to
 * read Submitted. The tests check the menu's rows and buttons, then what the journey leaves
 * behind: the host app's events, the backend's journey state and the SDK's initialization state.
 */
package com.jaltezo.sdk.journey.menu

import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import app.errorfeedback.ui.StepFragment
import app.ui.steps.StepsMenuFragment
import com.jaltezo.backend.BackendServer
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.test.JourneyRun.dialog
import com.jaltezo.test.JourneyRun.host
import com.jaltezo.test.JourneyRun.next
import com.jaltezo.test.JourneyRun.pick
import com.jaltezo.test.JourneyRun.screen
import com.jaltezo.test.JourneyRun.tap
import com.jaltezo.test.JourneyRun.texts
import com.jaltezo.test.JourneyRun.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The steps menu of AUTO journeys, on a phone-sized screen; menu-flow is 21 chip document, 22 selfie (required), 23 optional document. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StepsMenuTest {

    /**
     * Waits until the journey screen is the steps menu and returns its root view; calling it again
     * after a step finds the new menu fragment.
     */
    private fun menu(journey: JalteZoSDKJourneyActivity) = waitFor("the steps menu") { screen(journey) as? StepsMenuFragment }.requireView()

    /** The menu's list as shown: section titles, and each step's title and status. */
    private fun rows(journey: JalteZoSDKJourneyActivity) = waitFor("the list") {
        // Empty texts are dropped and an empty result becomes null, so waitFor keeps polling until
        // the adapter has bound its rows.
        texts(menu(journey).findViewById<RecyclerView>(R.id.jaltezo_menu_recyclerview)).filter { it.isNotEmpty() }.ifEmpty { null }
    }

    /** The selfie taken from the menu: picked from a file and confirmed. */
    private fun selfie(journey: JalteZoSDKJourneyActivity) {
        tap(journey, "Selfie")
        tap(journey, "Upload from gallery")
        pick(journey)
        tap(journey, "Next")
        // contains on a list compares whole strings, so a row reading Not submitted does not
        // satisfy it; only a status of exactly Submitted does.
        waitFor("the selfie done") { rows(journey).contains("Submitted") }
    }

    @Test
    fun menuListsTheStepsWithTheirProgressAndDoneCompletesTheJourney() {
        // A dynamic journey earlier in the app: this one still starts as automatic, its steps done without confirmation
        val earlier = host("menu-selfie-flow", dynamic = true)
        // The first host's events fill once its dynamic journey has started, before the second
        // host unloads the SDK and starts the same flow as an automatic journey.
        waitFor("the dynamic journey") { earlier.events.isNotEmpty() }
        val app = host("menu-selfie-flow")
        val journey = next<JalteZoSDKJourneyActivity>(app)
        // With the selfie as the only step, the list has no section titles, only the step's title
        // and status.
        assertEquals(listOf("Selfie", "Not submitted"), rows(journey))
        // Done stays disabled while the required step is not submitted.
        assertFalse(menu(journey).findViewById<Button>(R.id.ok).isEnabled)
        // The flow does not let the journey be continued later
        assertEquals(View.GONE, menu(journey).findViewById<View>(R.id.img_exit).visibility)
        selfie(journey)
        waitFor("Done enabled") { menu(journey).findViewById<Button>(R.id.ok).isEnabled }
        tap(journey, "Done")
        // Both conditions are polled together because the host app's completion event and the
        // activity finishing arrive separately.
        waitFor("completion") { "completed true" in app.events && journey.isFinishing }
        // The first event reads "started <id>", so removing the prefix leaves the journey id the
        // backend knows.
        assertTrue(BackendServer.start().journeys().journeyState(app.events[0].removePrefix("started "))!!["completed"].asBoolean)
        assertEquals(JalteZo.SDKInitializationState.NOT_INITIALIZED, JalteZo.sdkState)
        // The closed journey screen no longer listens to the accelerometer
        val sensors = shadowOf(journey.getSystemService(SensorManager::class.java))
        // The finishing activity still holds exactly one accelerometer listener, and only
        // destroying it releases that listener.
        assertEquals(1, sensors.listeners.size)
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(journey)
        assertEquals(0, sensors.listeners.size)
    }

    @Test
    fun continueLaterPausesAndResumeJourneyContinuesWithTheDoneStepsInTheMenu() {
        val app = host("menu-flow")
        val journey = next<JalteZoSDKJourneyActivity>(app)
        // Required and Optional are section titles, each followed by the title and status pairs of
        // its steps, in the flow's order.
        assertEquals(listOf("Required", "Passport chip", "Not submitted", "Selfie", "Not submitted", "Optional", "Proof of address", "Not submitted"),
            rows(journey))
        selfie(journey)
        // Read before pausing, while the SDK still holds the journey's info.
        val journeyId = JalteZo.journeyInfo.journeyId
        val continueLater = menu(journey).findViewById<View>(R.id.img_exit)
        assertEquals(View.VISIBLE, continueLater.visibility)
        continueLater.performClick()
        waitFor("the pause") { journey.isFinishing }
        // Continue later reaches the host as a cancel event, while the backend marks the journey
        // paused.
        assertEquals(listOf("started $journeyId", "cancelled $journeyId"), app.events)
        assertTrue(BackendServer.start().journeys().journeyState(journeyId)!!["paused"].asBoolean)

        // A new host resumes the same journey id, unloading the SDK first as host always does.
        val again = host("menu-flow", journeyId)
        val resumed = next<JalteZoSDKJourneyActivity>(again)
        waitFor("the resume") { "resumed $journeyId" in again.events }
        assertEquals(listOf("Required", "Passport chip", "Not submitted", "Selfie", "Submitted", "Optional", "Proof of address", "Not submitted"),
            rows(resumed))
        // A done step is not taken again
        tap(resumed, "Selfie")
        // Runs whatever the tap scheduled, so the check below sees the screen after any navigation
        // the tap would start.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen(resumed) is StepsMenuFragment)
        // Resuming clears the paused flag on the backend.
        assertFalse(BackendServer.start().journeys().journeyState(journeyId)!!["paused"].asBoolean)
    }

    @Test
    fun backOnAStepGoesToTheMenuWhereBackCancelsTheJourneyOnceConfirmed() {
        val app = host("menu-flow")
        val journey = next<JalteZoSDKJourneyActivity>(app)
        tap(journey, "Selfie")
        waitFor("the prompt") { screen(journey) as? StepFragment }
        // Back on the step's prompt returns to the menu, which the next line waits for.
        journey.onBackPressed()
        menu(journey)
        journey.onBackPressed()
        // The first back on the menu shows the cancel dialog, and tapping its cancel button keeps
        // the journey open.
        assertEquals(journey.getString(R.string.cancel_journey), dialog(R.id.btn_cancel))
        assertFalse(journey.isFinishing)
        val journeyId = JalteZo.journeyInfo.journeyId
        // A second back shows the dialog again, and confirming it cancels and closes the journey.
        journey.onBackPressed()
        dialog(R.id.btn_confirm)
        assertTrue(journey.isFinishing)
        assertEquals(listOf("started $journeyId", "cancelled $journeyId"), app.events)
        // Cancelling leaves the SDK uninitialized, as completion does in the first test.
        assertEquals(JalteZo.SDKInitializationState.NOT_INITIALIZED, JalteZo.sdkState)
    }
}
