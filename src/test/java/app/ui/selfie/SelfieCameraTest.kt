/*
 * Tests the selfie step's liveness flow under Robolectric: each test opens a flow at
 * SelfieFragment through CameraRun, paints synthetic faces into the shadowed camera and films
 * until the status text reaches a prompt. They cover automatic capture after blink and smile,
 * actions starting over when the face is too close and failing once retries run out, manual
 * capture when the test runs without ShadowGoogleApiAvailability, and a recorded session that is
 * compressed, played back and uploaded.
 */
package app.ui.selfie

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.widget.Button
import app.errorfeedback.ui.VideoPlayerFragment
import com.jaltezo.backend.BackendServer
import com.jaltezo.common.JalteZoSDKFileStorageHelper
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceCamera::class, ShadowYuvImage::class, ShadowMatrixBitmap::class])
class SelfieCameraTest {

    /** A face filling the screen's oval ([size] 1), eyes open or shut, smiling or not, on a dark wall. */
    private fun face(eyes: Boolean = true, smile: Boolean = false, size: Float = 1f) = { x: Float, y: Float ->
        val fx = (x - 0.5f) / (0.46f * size) + 0.5f
        val fy = (y - 0.36f) / (0.44f * size) + 0.5f
        when {
            // fx and fy put the pixel in the face's unit square, centred at (0.5, 0.36) and 0.46 x
            // 0.44 of the frame times size, so at size 1.3 it spans x 0.201..0.799; outside is
            // wall, 40.
            fx !in 0f..1f || fy !in 0f..1f -> 40
            // Open eyes are two dark patches in the band fy 0.32..0.43; with eyes false they paint
            // as skin, so that frame is a blink.
            eyes && fy in 0.32f..0.43f && (fx in 0.2f..0.4f || fx in 0.6f..0.8f) -> 40
            // The mouth is dark across fx 0.22..0.78 when smiling, only 0.42..0.58 otherwise.
            fy in 0.72f..0.8f && (if (smile) fx in 0.22f..0.78f else fx in 0.42f..0.58f) -> 40
            else -> 170
        }
    }

    private lateinit var journey: JalteZoSDKJourneyActivity
    private lateinit var selfie: SelfieFragment
    private lateinit var camera: JalteZoSDKCameraView

    /** [flow]'s selfie step, by camera. */
    private fun open(flow: String = "selfie-flow") {
        CameraRun.device()
        CameraRun.open<SelfieFragment>(flow).let { (j, s) -> journey = j; selfie = s }
        // camera comes from the opened fragment, so open must run before any film.
        camera = CameraRun.camera(selfie)
    }

    /** Shows the camera [picture] until the screen asks for [status] (or, for null, a capture closes the camera). */
    private fun film(picture: (Float, Float) -> Int, status: Int?) {
        // Resolved once, so each pass compares the status with a plain string.
        val text = status?.let { selfie.getString(it) }
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            // A closed camera ends filming whatever the status; with status null that is the only
            // way out before the timeout.
            if (ShadowDeviceCamera.open == null || text != null && selfie.binding.selfieViewModel!!.statusText.value == text) return
            CameraRun.show(camera, picture)
        }
        // Reached only after 20 seconds with neither the status nor a closed camera.
        throw AssertionError("the selfie screen never showed $text")
    }

    private fun blink() {
        // The smile prompt after one eyes-shut frame shows the blink was detected.
        film(face(), R.string.selfie_blink)
        CameraRun.show(camera, face(eyes = false))
        film(face(), R.string.selfie_smile)
    }

    private fun confirm() = waitFor("the confirm screen") { screen(journey) as? SelfieConfirmFragment }

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class])
    fun selfieIsTakenAutomaticallyAfterBlinkAndSmileThenUploaded() {
        open()
        blink()
        film(face(smile = true), R.string.selfie_completed)
        // Eyes open for half a second: the selfie is taken
        film(face(), null)
        val confirm = confirm()
        assertEquals("auto", journey.viewModel.stepMetadata.captureType)
        confirm.requireView().findViewById<Button>(R.id.next).performClick()
        // Step 41 is selfie-flow's selfie step and 42 the next.
        val upload = waitFor("the upload") { BackendServer.start().journeys().journeyState(JalteZo.journeyInfo.journeyId).getAsJsonObject("uploads").getAsJsonObject("41") }
        assertTrue(upload["image"].asInt > 0)
        waitFor("the next step") { journey.viewModel.currentStep?.stepId == 42 }
    }

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class])
    fun actionsStartOverOutOfTheOvalAndFailAfterTheRetries() {
        open()
        blink()
        // Too close to the camera: the actions start over from the blink
        film(face(size = 1.3f), R.string.selfie_face_too_close)
        // The blink prompt returning shows the actions started over.
        film(face(), R.string.selfie_blink)
        // No blink: each timeout starts the actions over, until the retries run out
        film(face(), R.string.selfie_failed)
        // After failing, the screen stays up with no capture button.
        assertTrue(screen(journey) is SelfieFragment)
        assertEquals(View.GONE, selfie.binding.capture.visibility)
    }

    @Test
    fun withoutPlayServicesTheSelfieIsTakenManually() {
        // This test lacks ShadowGoogleApiAvailability, so the screen starts in manual mode at
        // once.
        open()
        assertEquals(selfie.getString(R.string.selfie_manual_capture), selfie.binding.selfieViewModel!!.statusText.value)
        // A frame before the click gives the manual capture a picture.
        CameraRun.show(camera, face())
        selfie.binding.capture.performClick()
        confirm()
        assertEquals("manual", journey.viewModel.stepMetadata.captureType)
    }

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class])
    fun recordedSessionIsCompressedPlayedBackAndUploaded() {
        open("session-flow")
        // Named from the journey id and step 51; the !! fails the test if no file is given.
        val recording = JalteZoSDKFileStorageHelper.getRecordingFile(journey, "${JalteZo.journeyInfo.journeyId}_51")!!
        // players is later read as the media players created for playback.
        val players = CameraRun.video(recording, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888))
        // Recorded from the first face on, until the selfie is taken
        film(face(), R.string.selfie_smile)
        film(face(smile = true), R.string.selfie_completed)
        film(face(), null)
        val confirm = confirm()
        val play = confirm.requireView().findViewById<View>(R.id.play)
        // Play shows only once compression has produced the video.
        waitFor("the compressed video") { play.visibility == View.VISIBLE }
        assertTrue(recording.length() > 0)

        play.performClick()
        val player = waitFor("the player") { confirm.childFragmentManager.findFragmentByTag("e") as? VideoPlayerFragment }
        val texture = player.requireView().findViewById<TextureView>(R.id.texture_view)
        // No real surface exists, so the test calls the listener itself to start playback.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 240)
        // single also asserts that exactly one player was created.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        player.dismiss()

        // Held before next is clicked, so the check below reads the LiveData the upload updates.
        val progress = confirm.binding.viewModel!!.labels.progressText
        confirm.requireView().findViewById<Button>(R.id.next).performClick()
        val state = { BackendServer.start().journeys().journeyState(JalteZo.journeyInfo.journeyId) }
        // Polled until the first recording is marked acknowledged.
        val record = waitFor("the acknowledged video") { state().getAsJsonArray("recordings").firstOrNull()?.asJsonObject?.takeIf { it["acknowledged"].asBoolean } }
        assertTrue(record["bytes"].asInt > 0)
        assertEquals(journey.getString(R.string.video_uploading_progress_text) + " 100%", progress.value)
        waitFor("the next step") { journey.viewModel.currentStep?.stepId == 52 }
        // The step's image is uploaded alongside the video.
        assertTrue(state().getAsJsonObject("uploads").getAsJsonObject("51")["image"].asInt > 0)
    }
}
