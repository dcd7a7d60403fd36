/*
 * Drives the document capture screen under Robolectric with the camera shadows from CameraRun,
 * starting from the example host app on a given flow. The answer helper opens camera-flow without
 * the permission held. It checks that the SDK asks for the camera alone and keeps the camera
 * closed, then passes the answer back through the journey activity. On the granted path the open
 * camera is shown one frame and the capture is made by hand. On the denied path the test checks
 * the dialog, the intro screen started again and the logged metric.
 */
package com.jaltezo.sdk.journey.common.camera

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import app.capture.quality.DocumentCaptureFragment
import app.capture.quality.DocumentConfirmFragment
import com.jaltezo.sdk.R
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.sdk.intro.JalteZoSDKIntroActivity
import com.jaltezo.test.CameraRun
import com.jaltezo.test.JourneyRun.dialog
import com.jaltezo.test.JourneyRun.pick
import com.jaltezo.test.JourneyRun.screen
import com.jaltezo.test.JourneyRun.tap
import com.jaltezo.test.JourneyRun.waitFor
import com.jaltezo.test.ShadowDeviceCamera
import com.jaltezo.test.ShadowMatrixBitmap
import com.jaltezo.test.ShadowYuvImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The document capture screen on a phone without Play Services (manual capture), and the camera permission asked there. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceCamera::class, ShadowYuvImage::class, ShadowMatrixBitmap::class])
class CameraPermissionTest {

    /** The permission asked on camera-flow's document screen, answered [granted] or not. */
    private fun answer(granted: Boolean): Pair<JalteZoSDKJourneyActivity, DocumentCaptureFragment> {
        // Without the permission held, opening the capture screen has to go through the runtime
        // request, which the rest of this helper answers.
        CameraRun.device(granted = false)
        val (journey, capture) = CameraRun.open<DocumentCaptureFragment>("camera-flow")
        CameraRun.camera(capture)
        // Robolectric records the last request made from the activity, so polling it until it is
        // non-null waits for the screen to ask.
        val request = waitFor("the permission request") { shadowOf(journey).lastRequestedPermission }
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // No camera has started its preview before the answer arrives, so ShadowDeviceCamera.open
        // is still null.
        assertNull(ShadowDeviceCamera.open)
        // The shadow application is granted too, so a permission check made after the callback
        // agrees with the result passed to it.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Delivers the answer through the activity with the request's own code, as the system
        // would, so the screen that asked can match it.
        journey.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        return journey to capture
    }

    /**
     * True once a log line under the SDK's tag carries the permission screen's time metric with
     * user_permission_response set to response; the tests expect "1" after granting and "0" after
     * denying.
     */
    private fun permissionMetric(response: String) = ShadowLog.getLogsForTag("JalteZoSDK")
        .any { it.msg.contains("\"camera_permission_screen_spent_time\"") && it.msg.contains("\"user_permission_response\",\"value\":\"$response\"") }

    @Test
    fun grantedPermissionOpensTheCameraForAManualCapture() {
        val (journey, capture) = answer(granted = true)
        waitFor("the camera") { ShadowDeviceCamera.open }
        assertTrue(permissionMetric("1"))
        // Without Play Services the capture button is there from the start
        assertEquals(View.VISIBLE, capture.binding.capture.visibility)
        // One preview frame whose upright left half has luma 40 and right half 200, so the picture
        // has a single sharp edge down the middle.
        CameraRun.show(CameraRun.camera(capture)) { x, _ -> if (x < 0.5f) 40 else 200 }
        capture.binding.capture.performClick()
        // The capture moves to the confirm screen, and waiting on the fragment type covers the
        // navigation delay.
        waitFor("the confirm screen") { screen(journey) as? DocumentConfirmFragment }
        // With no ShadowGoogleApiAvailability among this class's shadows, a capture made with the
        // button is recorded as manual.
        assertEquals("manual", journey.viewModel.stepMetadata.captureType)
    }

    @Test
    fun screenForADocumentUnderRatio1_5SettlesAndTakesAFileFromTheGallery() {
        // The permission is held from the start, so the screen opens its camera without a request.
        CameraRun.device()
        val (journey, capture) = CameraRun.open<DocumentCaptureFragment>("a4-flow")
        CameraRun.camera(capture)
        // Nothing left to run: no layout pass requests another
        waitFor("the screen to settle") { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime == Duration.ZERO }
        // The gallery button opens the SDK's file picker, which pick answers with a temporary PNG.
        tap(journey, "Upload from gallery")
        pick(journey)
        waitFor("the confirm screen") { screen(journey) as? DocumentConfirmFragment }
    }

    @Test
    fun deniedPermissionClosesTheJourneyAndStartsItAgain() {
        val (journey, _) = answer(granted = false)
        // dialog reads the message and taps the action button, after which the journey finishes.
        assertEquals(journey.getString(R.string.camera_request_denied_fully), dialog())
        assertTrue(journey.isFinishing)
        // nextStartedActivity gives the intent the journey started last, here the intro screen.
        assertEquals(JalteZoSDKIntroActivity::class.java.name, shadowOf(journey).nextStartedActivity.component?.className)
        assertTrue(permissionMetric("0"))
    }
}
