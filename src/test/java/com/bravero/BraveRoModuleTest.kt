/*
 * Tests the React Native bridge module under Robolectric against a React context whose event
 * emitter stores each emitted event name and payload. Each test gets the module from its package
 * and calls its JS-facing methods. It then waits for the event that each call should produce.
 * module() starts the local backend and unloads the SDK before building the module, so every test
 * begins uninitialized. Unless null is passed, it also initializes with the example client key.
 * Events are matched by name, and by stepId when one is given, and the latest match wins.
 */
package com.bravero

import android.app.Activity
import android.os.Looper
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.gson.JsonParser
import com.jaltezo.backend.BackendServer
import com.jaltezo.example.ExampleHostActivity.Companion.CLIENT_KEY
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.test.JourneyRun.image
import com.jaltezo.test.JourneyRun.next
import com.jaltezo.test.JourneyRun.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class BraveRoModuleTest {

    /** The RN host's part: a React context resumed with the app's activity, whose JS side records the events emitted. */
    private class ReactHost(activity: Activity) : ReactApplicationContext(activity) {
        /**
         * Synchronized because the emitter appends to the list while waitFor reads it, and the two
         * may run on different threads.
         */
        val events: MutableList<Pair<String, JavaOnlyMap>> = Collections.synchronizedList(mutableListOf())

        /**
         * Resumed at construction, so the context has the test's activity as its current activity
         * from the start.
         */
        init { onHostResume(activity) }

        /**
         * Every JS module request returns a device event emitter that appends the event to events,
         * whatever interface is asked for. Payloads are cast to JavaOnlyMap, which holds because
         * ShadowArguments makes Arguments.createMap() return one.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> events += name to data as JavaOnlyMap } as T

        /** The payload of the latest [name] event (for [stepId] if given), once it came. */
        fun event(name: String, stepId: String? = null): JavaOnlyMap = waitFor("$name $stepId; events: $events") {
            // Returns null until a matching event arrives, so waitFor keeps polling. The stepId is
            // compared as a string, so step events must carry it that way. The description passed
            // to waitFor includes the events seen so far, to explain a timeout.
            events.lastOrNull { it.first == name && (stepId == null || it.second.getString("stepId") == stepId) }?.second
        }
    }

    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh activity, host
     * and event list.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = ReactHost(activity)

    /** The module as the RN host gets it from the package, the SDK unloaded and, with [clientKey], initialized by JS. */
    private fun module(clientKey: String? = CLIENT_KEY): BraveRoModule {
        // The backend runs before anything is unloaded or initialized, so the module's calls reach
        // a live server.
        BackendServer.start()
        // Clears whatever journey or initialization an earlier test left in the SDK.
        JalteZo.unloadSDK()
        // single() fails the test unless the package exports exactly one native module.
        return (BraveRoPackage().createNativeModules(host).single() as BraveRoModule).also { module ->
            clientKey?.let { module.initialize(it, "LIGHT") }
        }
    }

    @Test
    fun initializeErrorsAndJourneyErrorsBecomeTheirEvents() {
        // With no key passed, the SDK stays uninitialized, and startJourney is expected to report
        // error 22 through onJourneyError.
        val module = module(null)
        module.startJourney("auto-flow", null, "en")
        assertEquals(22, host.event("onJourneyError").getInt("errorCode"))

        // A malformed key fails the local check: onInitializeError carries code 11 and a message
        // naming the client key.
        module.initialize("not a key!", "LIGHT")
        val error = host.event("onInitializeError")
        assertEquals(11, error.getInt("errorCode"))
        assertTrue(error.getString("errorMessage")!!.contains("Client key"))
    }

    @Test
    fun startAndResumeJourneyEmitTheirEvents() {
        val module = module()
        module.startJourney("auto-skip-intro-flow", "ref-1", "en")
        // The started event is read only after the journey screen has opened from the host
        // activity.
        next<JalteZoSDKJourneyActivity>(activity)
        val journeyId = host.event("onJourneyStarted").getString("journeyId")!!
        assertTrue(journeyId.isNotEmpty())

        // Resuming with the id from the started event must report that same id back.
        module.resumeJourney("auto-skip-intro-flow", journeyId, "en")
        next<JalteZoSDKJourneyActivity>(activity)
        assertEquals(journeyId, host.event("onJourneyResumed").getString("journeyId"))
    }

    @Test
    fun dynamicJourneyStepsSummaryAndFinishEmitTheirEvents() {
        val module = module()
        // No screen is awaited here: the dynamic start reports its journey id through
        // onJourneyStarted.
        module.startDynamicJourney("auto-flow", null, "en")
        val journeyId = host.event("onJourneyStarted").getString("journeyId")!!
        module.resumeDynamicJourney("auto-flow", journeyId, "en")
        assertEquals(journeyId, host.event("onJourneyResumed").getString("journeyId"))

        // startStep opens the step's screen; its upload (as its capture ends) starts the polling that reports results.
        module.startStep("3")
        val screen = next<JalteZoSDKJourneyActivity>(activity)
        // The image is injected only once the view model shows step 3. pendingData followed by
        // processImage stands in for the end of a capture.
        waitFor("selfie step") { screen.viewModel.currentStep?.stepId == 3 }
        screen.viewModel.pendingData = image()
        screen.viewModel.processImage()
        // stepResult is a JSON string, so it is parsed with Gson before its status is read.
        val result = JsonParser.parseString(host.event("onStepResult", "3").getString("stepResult")).asJsonObject
        assertEquals("SUBMITTED", result["status"].asString)

        // JS hands a file over as Base64.
        module.startStepFromFileUpload("1", Base64.encodeToString(image(), Base64.NO_WRAP))
        // A file upload reports its capture with an empty capturedImage string.
        assertEquals("", host.event("onStepCaptured", "1").getString("capturedImage"))
        // Only the arrival of step 1's result is awaited, not its content.
        host.event("onStepResult", "1")

        // Each skip's event is awaited before the next skip is issued, so the three skips run
        // strictly one after another.
        for (step in listOf("1", "2", "3")) {
            module.skipStep(step)
            host.event("onStepSkipped", step)
        }
        // The summary also arrives as a JSON string, and its journey_id must match the started
        // journey.
        module.getJourneySummary()
        val summary = JsonParser.parseString(host.event("onJourneySummary").getString("summary")).asJsonObject
        assertEquals(journeyId, summary["journey_id"].asString)

        module.finishDynamicJourney()
        assertEquals(journeyId, host.event("onJourneyFinished").getString("journeyId"))
    }

    @Test
    fun unloadSdkLeavesNoJourneyForTheSummary() {
        val module = module()
        module.startDynamicJourney("auto-flow", null, "en")
        host.event("onJourneyStarted")
        module.unloadSDK()
        // Drains work posted to the main looper by unloadSDK, so the unload is complete before the
        // summary is requested.
        shadowOf(Looper.getMainLooper()).idle()

        module.getJourneySummary()
        // With no journey left, the error comes as JSON: code 11 with the message "Journey id is
        // invalid".
        val error = JsonParser.parseString(host.event("onJourneySummaryError").getString("error")).asJsonObject
        assertEquals(11, error["errorCode"].asInt)
        assertEquals("Journey id is invalid", error["message"].asString)
    }
}
