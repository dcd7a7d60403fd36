/*
 * Runs menu-flow's passport chip step against Robolectric's NFC shadow and the SDK's NFC helper,
 * whose present and cancel calls drive the reader screen. Each test sets the device's NFC state
 * with nfc and opens the steps menu or a dynamic journey. It then taps the chip row, presses the
 * prompt's action and waits for the reader screen before handing it a document built from the
 * specimen MRZ and two small bitmaps. Results are read back from the backend replacement's state
 * for step 21 and from the SDK's logged metrics, so both the server side and the device side are
 * checked.
 */
package com.jaltezo.sdk.journey.steps.document.nfc

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.nfc.NfcAdapter
import android.provider.Settings
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.errorfeedback.ui.StepFragment
import app.ui.steps.StepsMenuFragment
import com.jaltezo.backend.BackendServer
import com.jaltezo.nfc.JalteZoSDKNFCHelper
import com.jaltezo.nfc.NFCDocument
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.JalteZoSDKStepCallback
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepResult
import com.jaltezo.sdk.data.models.StepStatus
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.test.JourneyRun.dialog
import com.jaltezo.test.JourneyRun.host
import com.jaltezo.test.JourneyRun.next
import com.jaltezo.test.JourneyRun.screen
import com.jaltezo.test.JourneyRun.texts
import com.jaltezo.test.JourneyRun.views
import com.jaltezo.test.JourneyRun.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNfcAdapter

/**
 * No camera shadows are configured here; the chip step reaches its reader screen without them.
 */
@RunWith(RobolectricTestRunner::class)
class NfcStepTest {

    /** ICAO 9303's specimen passport MRZ; its check digits hold. */
    private val mrz = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F1204159ZE184226B<<<<<10"
    /**
     * The portrait and page are blank bitmaps; the dynamic test compares them by identity, so
     * their content does not matter.
     */
    private val portrait = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888)
    private val page = Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888)

    /** The device: an NFC reader or none, switched on or off. */
    private fun nfc(present: Boolean, on: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        // FEATURE_NFC is reported in every case, so only the hardware flag and the adapter's
        // enabled state tell the three setups apart.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(present)
        // The adapter is looked up only when hardware is present, and on is ignored otherwise.
        if (present) shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(on)
    }

    /** menu-flow's steps menu, opened by the example host app. */
    private fun menu(): JalteZoSDKJourneyActivity {
        // next consumes the host's started intent, so the journey activity here is the one the SDK
        // launched.
        val journey = next<JalteZoSDKJourneyActivity>(host("menu-flow"))
        waitFor("the steps menu") { screen(journey) as? StepsMenuFragment }
        return journey
    }

    private fun tapChipStep(journey: JalteZoSDKJourneyActivity) {
        val list = journey.findViewById<RecyclerView>(R.id.jaltezo_menu_recyclerview)
        val row = waitFor("the chip step's row") {
            // The list is measured and laid out at 1000 by 3000 pixels on every poll, so the
            // RecyclerView binds view holders for its rows and the chip row can be found.
            list.measure(1000, 3000); list.layout(0, 0, 1000, 3000)
            (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it) }
                .firstOrNull { "Passport chip" in texts(it.itemView) }
        }
        // Clicks the row view itself, which is how the menu starts the step.
        row.itemView.performClick()
    }

    /** "I'm ready" on the step's prompt. */
    private fun ready(journey: JalteZoSDKJourneyActivity) {
        val prompt = waitFor("the prompt") { screen(journey) as? StepFragment }
        // The prompt's action button is the one whose text equals the view model's current step
        // action, so no fixed label is assumed.
        views(prompt.requireView()).filterIsInstance<Button>().first { it.text == journey.viewModel.stepAction.value }.performClick()
    }

    /**
     * Waits until navigation has reached the chip reader screen, which must show before a document
     * is presented.
     */
    private fun reader(journey: JalteZoSDKJourneyActivity) = waitFor("the chip reader") { screen(journey) as? JalteZoSDKScanDocumentFromNFCFragment }

    /** Whether the SDK logged metric [name] with a dimension valued [value]. */
    private fun metric(name: String, value: String) =
        ShadowLog.getLogsForTag("JalteZoSDK").any { it.msg.contains("\"$name\"") && it.msg.contains("\"$value\"") }

    /**
     * The backend replacement's stored state, as JSON, for the journey the SDK currently holds.
     */
    private fun state() = BackendServer.start().journeys().journeyState(JalteZo.journeyInfo.journeyId)
    /**
     * Takes the first step summary as step 21's, the first step of menu-flow.
     */
    private fun step21() = state().getAsJsonObject("summary").getAsJsonArray("step_summaries")[0].asJsonObject

    @Test
    fun chipReadFromTheMenuIsUploadedAndTheJourneyMovesOn() {
        nfc(present = true)
        val journey = menu()
        tapChipStep(journey)
        ready(journey)
        reader(journey)
        // Presents a readable chip holding the specimen MRZ, the portrait and the page.
        JalteZoSDKNFCHelper.present(NFCDocument(mrz, portrait, page))
        // Polls until the server's result for the step has extracted fields, which the upload
        // processing adds.
        waitFor("the chip data on the server") { step21().getAsJsonObject("result").has("extracted_fields") }

        val fields = step21().getAsJsonObject("result").getAsJsonObject("extracted_fields")
        // From the specimen MRZ the server extracts the document number, the surname and the MRZ's
        // first five characters.
        assertEquals("L898902C3", fields.getAsJsonObject("Document Number")["value"].asString)
        assertEquals("ERIKSSON", fields.getAsJsonObject("Surname")["value"].asString)
        assertEquals("P<UTO", fields.getAsJsonObject("MRZ Initial")["value"].asString)
        // ChipDataAndDocumentImage: the page as the image, the chip's portrait as the biometric image
        val upload = state().getAsJsonObject("uploads").getAsJsonObject("21")
        // Each upload slot holds a positive value when its image arrived, and the object's text
        // serves as the failure message.
        assertTrue(upload.toString(), upload["image"].asInt > 0 && upload["biometric_image"].asInt > 0)
        // MRZ scanning, then the chip read, each timed on its own
        assertTrue(metric("nfc_document_capture_spent_time", "success") && metric("nfc_chip_read_spent_time", "success"))
        // Reaching step 22's prompt shows that the flow moves on by itself after the chip read.
        waitFor("the next step") { journey.viewModel.currentStep?.stepId == 22 && screen(journey) is StepFragment }
        // The status is polled separately because SUBMITTED may lag behind the move to the next
        // step.
        waitFor("the step submitted") { step21().getAsJsonObject("result")["status"].asString == "SUBMITTED" }
    }

    @Test
    fun dynamicChipReadReportsTheNfcResult() {
        nfc(present = true)
        val hostApp = host("menu-flow")
        // The host's own automatic journey launch is consumed here, so next below gets the
        // activity started by startStep instead.
        waitFor("the example's own journey") { shadowOf(hostApp).nextStartedActivity }
        // The callback fills captured and result during the polling below, and both stay null
        // until it fires.
        var captured: List<Any?>? = null
        var result: StepResult? = null
        val stepCallback = object : JalteZoSDKStepCallback {
            override fun onStepCaptured(stepId: String, bitmap: Bitmap?, croppedBitmap: Bitmap?) { captured = listOf(stepId, bitmap, croppedBitmap) }
            // Any result reported here must belong to step 21.
            override fun onStepResult(stepId: String, stepResult: StepResult) { assertEquals("21", stepId); result = stepResult }
            override fun onStepConfirmed(stepId: String) {}
            override fun onStepSkipped(stepId: String) {}
            override fun onStepCancelled(stepId: String) {}
        }
        JalteZo.startDynamicJourney(hostApp, "menu-flow", "example-ref-2", null, hostApp, stepCallback)
        waitFor("the dynamic journey") { hostApp.events.any { it.startsWith("started") } }
        // A step that submits the chip's portrait only
        JalteZo.journeySteps!!.first { it.stepId == 21 }.nfcConfig = Step.NFCConfig(true, Step.ChipDataSubmissionMode.ChipPhotoOnly)
        // Starts only step 21 in the dynamic journey, which launches the journey activity from the
        // host.
        JalteZo.startStep(hostApp, "21")
        val journey = next<JalteZoSDKJourneyActivity>(hostApp)
        ready(journey)
        reader(journey)
        JalteZoSDKNFCHelper.present(NFCDocument(mrz, portrait, page))

        // Polls until onStepResult has stored a result, then returns it.
        val reported = waitFor("the step result") { result }
        // onStepCaptured gets the chip's portrait as the bitmap and the page as the cropped
        // bitmap.
        assertEquals(listOf("21", portrait, page), captured)
        // The NFC result holds the very same portrait object.
        assertSame(portrait, reported.nfcResult!!.facePhoto)
        assertEquals("ANNA MARIA", reported.nfcResult!!.extractedFields!!["Given Names"]!!.value)
        assertEquals(StepStatus.SUBMITTED, reported.status)
        assertEquals(true, reported.isConcluded)
        // In a dynamic journey the activity closes once the step concludes.
        assertTrue(journey.isFinishing)
        // The server got the portrait and the MRZ initial, not the page or the other fields
        val upload = waitFor("the upload") { state().getAsJsonObject("uploads").getAsJsonObject("21") }
        // With ChipPhotoOnly the image slot stays 0, while the portrait arrives as the biometric
        // image.
        assertEquals(0, upload["image"].asInt)
        assertTrue(upload["biometric_image"].asInt > 0)
        waitFor("the upload processed") { step21().getAsJsonObject("result").has("extracted_fields") }
        // Only MRZ Initial reaches the server; the given names seen in the callback are not among
        // the server's fields.
        assertEquals(setOf("MRZ Initial"), step21().getAsJsonObject("result").getAsJsonObject("extracted_fields").keySet())
    }

    @Test
    fun missingOrSwitchedOffNfcShowsTheErrorDialogs() {
        // With no NFC hardware, tapping the row shows the no-NFC dialog and the menu stays.
        nfc(present = false)
        val journey = menu()
        val app = RuntimeEnvironment.getApplication()
        tapChipStep(journey)
        assertEquals(app.getString(R.string.nfc_document_error_no_nfc_available), dialog())
        assertTrue(screen(journey) is StepsMenuFragment)

        // Switched off, the menu's dialog leads to the NFC settings
        nfc(present = true, on = false)
        tapChipStep(journey)
        assertEquals(app.getString(R.string.nfc_document_error_nfc_turned_off), dialog())
        // The dialog's action started the system NFC settings screen.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(journey).nextStartedActivity.action)
        assertTrue(screen(journey) is StepsMenuFragment)

        // Switched off after the step began, the journey screen's dialog ends the journey
        nfc(present = true, on = true)
        tapChipStep(journey)
        // NFC is switched off between tapping the row and pressing the prompt's action, so the
        // row's check passes and the failure comes from the journey screen.
        nfc(present = true, on = false)
        ready(journey)
        assertEquals(app.getString(R.string.nfc_document_error_nfc_turned_off), dialog())
        // This dialog's action ends the journey instead of returning to the menu.
        waitFor("the journey closed") { journey.isFinishing }
    }

    @Test
    fun cancelRefusedChipAndTimeoutLeaveTheReader() {
        nfc(present = true)
        val journey = menu()
        tapChipStep(journey)
        ready(journey)
        reader(journey)
        // The helper's cancel ends the read and logs user_cancelled, and the screen returns to the
        // prompt.
        JalteZoSDKNFCHelper.cancel()
        waitFor("the prompt after cancel") { screen(journey) as? StepFragment }
        assertTrue(metric("nfc_document_capture_spent_time", "user_cancelled"))

        // A chip that refuses the MRZ: the reader's error, then back to the prompt
        ready(journey)
        reader(journey)
        // Changing the digit that follows the document number breaks its check digit, so the chip
        // refuses access with the message the dialog shows.
        JalteZoSDKNFCHelper.present(NFCDocument(mrz.replace("C36", "C37"), portrait, page))
        assertEquals("Chip access denied: MRZ check digit", dialog())
        waitFor("the prompt after the error") { screen(journey) as? StepFragment }
        // The refusal is logged as a capture exception carrying AD_AAA_01.
        assertTrue(metric("nfc_document_capture_exception", "AD_AAA_01"))

        ready(journey)
        reader(journey)
        // Advances the main looper's clock by the helper's full timeout, so the reader gives up
        // without a document.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(JalteZoSDKNFCHelper.TIMEOUT_MS))
        waitFor("the prompt after the timeout") { screen(journey) as? StepFragment }
        assertTrue(metric("nfc_document_capture_spent_time", "timeout"))
        // None of the three attempts uploaded anything, and the step is still not submitted on the
        // server.
        assertNull(state().getAsJsonObject("uploads").get("21"))
        assertEquals("NOT_SUBMITTED", step21().getAsJsonObject("result")["status"].asString)
    }
}
