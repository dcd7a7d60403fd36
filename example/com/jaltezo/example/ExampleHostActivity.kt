// Example host app: an Activity that starts (or resumes) a JalteZo journey as an app would, and logs each callback.
package com.jaltezo.example

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.JalteZoSDKCallback
import com.jaltezo.sdk.JalteZoSDKStepCallback
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JalteZoSDKTheme
import com.jaltezo.sdk.data.models.JourneyInfo
import com.jaltezo.sdk.data.models.StepResult

/**
 * Serves as both callback objects: every journey and step callback the SDK makes lands here and is
 * appended to events, which ExampleRun reads after the journey ends.
 */
class ExampleHostActivity : Activity(), JalteZoSDKCallback, JalteZoSDKStepCallback {

    /** What the SDK reported, in order, e.g. "started <journeyId>". */
    val events = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a flow extra the activity runs "auto-flow", the flow ExampleRun drives.
        val flow = intent.getStringExtra(EXTRA_FLOW) ?: "auto-flow"
        // The key comes from the clientKey extra when one is given, else from CLIENT_KEY.
        // Initialization failures reach the lambda, which logs them with an "initialize error"
        // prefix.
        JalteZo.initialize(intent.getStringExtra(EXTRA_CLIENT_KEY) ?: CLIENT_KEY, JalteZoSDKTheme.LIGHT) {
            log("initialize error ${it.errorCode}: ${it.message}")
        }
        // Called at once: the SDK starts the journey when initialization ends.
        val journeyId = intent.getStringExtra(EXTRA_JOURNEY_ID)
        // A dynamic journey: the app then starts, confirms or skips each step itself (JalteZo.startStep ...).
        if (intent.getBooleanExtra(EXTRA_DYNAMIC, false)) {
            // Without a journey id a fresh journey starts with the fixed reference
            // "example-ref-1"; with an id, that journey is resumed instead. The dynamic calls take
            // this activity twice, as the journey callback and as the step callback.
            if (journeyId == null) JalteZo.startDynamicJourney(this, flow, "example-ref-1", null, this, this)
            else JalteZo.resumeDynamicJourney(this, flow, journeyId, null, this, this)
        } else if (journeyId == null) JalteZo.startJourney(this, flow, "example-ref-1", null, this)
        else JalteZo.resumeJourney(this, flow, journeyId, null, this)
    }

    override fun onJourneyStarted(journeyInfo: JourneyInfo) = log("started ${journeyInfo.journeyId}")
    override fun onJourneyResumed(journeyInfo: JourneyInfo) = log("resumed ${journeyInfo.journeyId}")
    /**
     * The event "completed true" is the one ExampleRun waits for; a failed journey logs "completed
     * false", which never matches.
     */
    override fun onJourneyCompleted(journeyInfo: JourneyInfo, isSucceeded: Boolean) = log("completed $isSucceeded")
    /**
     * The journey info may be null here, and the event then reads "cancelled null".
     */
    override fun onJourneyCancelled(journeyInfo: JourneyInfo?) = log("cancelled ${journeyInfo?.journeyId}")
    override fun onError(error: JalteZoSDKError) = log("error ${error.errorCode}: ${error.message}")
    /**
     * Only the step id is logged; both bitmaps are ignored and may be null.
     */
    override fun onStepCaptured(stepId: String, bitmap: Bitmap?, croppedBitmap: Bitmap?) = log("captured $stepId")
    override fun onStepResult(stepId: String, stepResult: StepResult) = log("result $stepId ${stepResult.status}")
    override fun onStepConfirmed(stepId: String) = log("confirmed $stepId")
    override fun onStepSkipped(stepId: String) = log("skipped $stepId")
    override fun onStepCancelled(stepId: String) = log("step cancelled $stepId")

    /**
     * Every callback goes through here, so events keeps the callbacks in the order they arrived,
     * and logcat shows the same lines under the JalteZoExample tag.
     */
    private fun log(event: String) {
        events += event
        Log.i("JalteZoExample", event)
    }

    /**
     * Intent extra names with which a launcher picks the client key, the flow, the journey to
     * resume and dynamic mode.
     */
    companion object {
        /** The client key the backend replacement knows (stubs/backend/backend-data.json), Base64 as the SDK takes it. */
        const val CLIENT_KEY = "ZGVtbyBjbGllbnQga2V5IDE="
        const val EXTRA_CLIENT_KEY = "clientKey"
        const val EXTRA_FLOW = "flow"
        const val EXTRA_JOURNEY_ID = "journeyId"
        const val EXTRA_DYNAMIC = "dynamic"
    }
}
