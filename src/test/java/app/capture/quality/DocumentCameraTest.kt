/*
 * Tests document capture end to end under Robolectric with shadowed camera hardware: each test
 * opens a flow at its capture screen through CameraRun, feeds frames painted by a function of
 * normalized x and y, and checks how the capture was taken, what the confirm screen shows and what
 * the test backend received. A clean card is captured automatically; a glared one ends in a manual
 * capture rated bad.
 */
package app.capture.quality

import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.jaltezo.backend.BackendServer
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKCameraView
import com.jaltezo.test.CameraRun
import com.jaltezo.test.JourneyRun.screen
import com.jaltezo.test.JourneyRun.waitFor
import com.jaltezo.test.ShadowDeviceCamera
import com.jaltezo.test.ShadowGoogleApiAvailability
import com.jaltezo.test.ShadowMatrixBitmap
import com.jaltezo.test.ShadowYuvImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceCamera::class, ShadowYuvImage::class, ShadowMatrixBitmap::class, ShadowGoogleApiAvailability::class])
class DocumentCameraTest {

    /** A card with lines of print on a grey table, where the screen's frame shows it; under a lamp its paper shines. */
    private fun card(glare: Boolean = false) = { x: Float, y: Float ->
        when {
            // Outside the card's box, x 0.16..0.84 and y 0.30..0.62, every pixel is the table's
            // 60.
            x !in 0.16f..0.84f || y !in 0.30f..0.62f -> 60
            // Print fills the inner box where (y*640) mod 12 < 6 and (x*480) mod 10 < 6; at y =
            // 0.35, 224 mod 12 = 8, so that row stays paper.
            x in 0.2f..0.8f && y in 0.34f..0.58f && (y * 640).toInt() % 12 < 6 && (x * 480).toInt() % 10 < 6 -> 30
            else -> if (glare) 255 else 180
        }
    }

    /** camera-flow's document step (or [flow]'s), by camera. */
    private fun capture(flow: String = "camera-flow"): Pair<JalteZoSDKJourneyActivity, DocumentCaptureFragment> {
        CameraRun.device()
        return CameraRun.open(flow)
    }

    /** Shows the camera [picture] until a capture closes the camera or [until] holds. */
    private fun film(camera: JalteZoSDKCameraView, picture: (Float, Float) -> Int, until: () -> Boolean = { false }) {
        // A 20-second wall-clock cap; film returns without failing, leaving a missed capture to
        // the next wait or assertion.
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end && ShadowDeviceCamera.open != null && !until()) CameraRun.show(camera, picture)
    }

    private fun confirm(journey: JalteZoSDKJourneyActivity) = waitFor("the confirm screen") { screen(journey) as? DocumentConfirmFragment }

    /** The size of step [stepId]'s image as the backend replacement received it. */
    private fun uploaded(stepId: Int) = waitFor("the upload") {
        // Polled until uploads holds an entry keyed by the step id as a string, such as "31".
        BackendServer.start().journeys().journeyState(JalteZo.journeyInfo.journeyId).getAsJsonObject("uploads").getAsJsonObject("$stepId")
    }["image"].asInt

    @Test
    fun documentIsFocusedCapturedAutomaticallyConfirmedAndUploaded() {
        val (journey, capture) = capture()
        val camera = CameraRun.camera(capture)
        // A tap inside the document frame focuses there
        CameraRun.show(camera, card())
        // A lone ACTION_UP at (160, 200) is enough to trigger tap-to-focus.
        capture.requireView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160f, 200f, 0))
        // One focus area plus an autofocus request shows the tap reached the camera.
        assertEquals(1, CameraRun.focusAreas()?.size)
        assertTrue(shadowOf(ShadowDeviceCamera.open).hasRequestedAutoFocus())

        film(camera, card())
        val confirm = confirm(journey)
        // stepMetadata records how the capture happened: automatically, by the quality method.
        assertEquals("auto", journey.viewModel.stepMetadata.captureType)
        assertEquals("quality", journey.viewModel.stepMetadata.captureMethod)
        // The capture rated good: no quality note
        assertEquals(View.GONE, confirm.requireView().findViewById<View>(R.id.quality_note).visibility)
        confirm.requireView().findViewById<Button>(R.id.next).performClick()
        // Step 31 is camera-flow's document step; step 32 follows it.
        assertTrue(uploaded(31) > 0)
        waitFor("the next step") { journey.viewModel.currentStep?.stepId == 32 }
    }

    @Test
    fun watermarkStepIsCapturedAutomaticallyWithinTheWatermarksFrame() {
        val (journey, capture) = capture("watermark-flow")
        // watermark-flow's capture step is 71.
        film(CameraRun.camera(capture), card())
        confirm(journey).requireView().findViewById<Button>(R.id.next).performClick()
        assertTrue(uploaded(71) > 0)
        assertEquals("auto", journey.viewModel.stepMetadata.captureType)
    }

    @Test
    fun glareKeepsTheCaptureManual() {
        val (journey, capture) = capture()
        val camera = CameraRun.camera(capture)
        // Four quality periods without a good frame: the capture button takes over
        film(camera, card(glare = true)) { capture.binding.capture.visibility == View.VISIBLE }
        assertEquals(capture.getString(R.string.document_manual_capture), capture.binding.documentViewModel!!.placeholderText.value)
        // A fresh frame just before the click gives the manual capture a picture.
        CameraRun.show(camera, card(glare = true))
        capture.binding.capture.performClick()
        val confirm = confirm(journey)
        assertEquals("manual", journey.viewModel.stepMetadata.captureType)
        val note = confirm.requireView().findViewById<TextView>(R.id.quality_note)
        assertEquals(View.VISIBLE, note.visibility)
        // Glare makes the manual capture rate bad, so the note shows its bad-quality text.
        assertEquals(confirm.getString(R.string.document_confirm_bad_quality), note.text.toString())
    }
}
