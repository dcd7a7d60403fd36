// Example run: the example host app's AUTO journey on "auto-flow", gone through as a user would, under Robolectric
// against the backend replacement (README: mvn -B test -Dtest=ExampleRun). The app's callbacks are printed.
package com.jaltezo.example

import com.jaltezo.sdk.intro.JalteZoSDKIntroActivity
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.test.JourneyRun.host
import com.jaltezo.test.JourneyRun.next
import com.jaltezo.test.JourneyRun.pick
import com.jaltezo.test.JourneyRun.tap
import com.jaltezo.test.JourneyRun.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric runs the activities on the JVM, so the whole journey, from the host's start to its
 * completion callback, plays out in one unit test.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun autoJourney() {
        val app = host("auto-flow")                   // initialize, then startJourney
        // Each screen is obtained from the one before it and then passed to tap, so the steps must
        // follow the order in which the SDK shows its screens.
        val intro = next<JalteZoSDKIntroActivity>(app)
        tap(intro, "Start")
        val journey = next<JalteZoSDKJourneyActivity>(intro)
        // Choosing this category makes the journey ask for two sides, which is why the loop below
        // runs twice.
        tap(journey, "Identity card")                 // a two-sided document
        tap(journey, "Next")
        repeat(2) {                                   // front and back, from pictures the user keeps
            tap(journey, "Upload from gallery")
            pick(journey)
            tap(journey, "Next")
        }
        tap(journey, "Upload from gallery")           // the selfie too
        pick(journey)
        tap(journey, "Next")
        tap(journey, "Done")                          // on the steps menu
        // The check looks for an exact list entry, so it holds only after the host's
        // onJourneyCompleted has logged a success.
        waitFor("the journey's end") { "completed true" in app.events }
        app.events.forEach { println("callback: $it") }
    }
}
