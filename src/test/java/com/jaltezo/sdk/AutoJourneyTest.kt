/*
 * Drives AUTO journeys through the real screens, starting from the example host activity through
 * the JourneyRun helpers. The tests check both the UI and the journey state stored by the local
 * backend. journey() gets past the intro, and front() chooses a category and picks a file until
 * the confirm screen shows. The helpers results, statuses and uploaded read the backend's state
 * for the current journey. Gallery files are simulated by a content provider whose reported size
 * comes from the Uri rather than from the bytes.
 */
package com.jaltezo.sdk

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.capture.quality.DocumentCaptureFragment
import app.capture.quality.DocumentConfirmFragment
import app.errorfeedback.ui.StepFragment
import app.internal.core.journey.common.DocumentCategoryFragment
import app.ui.selfie.SelfieConfirmFragment
import app.ui.selfie.SelfieFragment
import app.ui.steps.StepsMenuFragment
import com.jaltezo.backend.BackendServer
import com.jaltezo.example.ExampleHostActivity
import com.jaltezo.sdk.data.models.DocumentCategoryType
import com.jaltezo.sdk.intro.JalteZoSDKIntroActivity
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.test.JourneyRun.dialog
import com.jaltezo.test.JourneyRun.file
import com.jaltezo.test.JourneyRun.host
import com.jaltezo.test.JourneyRun.image
import com.jaltezo.test.JourneyRun.next
import com.jaltezo.test.JourneyRun.pick
import com.jaltezo.test.JourneyRun.screen
import com.jaltezo.test.JourneyRun.tap
import com.jaltezo.test.JourneyRun.texts
import com.jaltezo.test.JourneyRun.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.net.URLConnection

/** AUTO journeys as the example host app starts them: auto-flow is 1 document front (category choice), 2 its back, 3 selfie, 4 steps menu. */
@RunWith(RobolectricTestRunner::class)
class AutoJourneyTest {

    /** A gallery app's provider: a file's type by its name, its size as the Uri says. */
    class Gallery : ContentProvider() {
        /**
         * Gallery answers only what a picker needs: a MIME type and a size. Insert, delete and
         * update do nothing.
         */
        override fun onCreate() = true
        /**
         * The type is guessed from the file name. For example, "statement.pdf" gives
         * application/pdf and "notes.txt" gives text/plain.
         */
        override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.lastPathSegment)
        /**
         * Returns one row holding only the SIZE column, whatever projection is asked for. Every
         * Uri must carry a size query parameter, or the !! throws.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.getQueryParameter("size")!!.toLong())) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** A file [name] of [size] bytes, as the gallery app shares it. */
    private fun shared(name: String, size: Int, bytes: ByteArray = ByteArray(size)): Uri {
        val uri = Uri.parse("content://gallery/$name?size=$size")
        // Registers the provider under the "gallery" authority, so the Uri's type and size queries
        // reach Gallery.
        val resolver = Robolectric.setupContentProvider(Gallery::class.java, "gallery").context!!.contentResolver
        // Opening the Uri's input stream then yields exactly these bytes.
        shadowOf(resolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        return uri
    }

    /** The journey screens, once Start is tapped on the intro. */
    private fun journey(app: ExampleHostActivity = host("auto-flow")): JalteZoSDKJourneyActivity {
        // next waits for the intro started by the host app. Tapping Start then opens the journey
        // activity, which next(intro) returns.
        val intro = next<JalteZoSDKIntroActivity>(app)
        tap(intro, "Start")
        return next(intro)
    }

    /** The document's front picked from a file, after choosing [category]; the confirm screen follows. The picker's intent. */
    private fun front(journey: JalteZoSDKJourneyActivity, category: String, uri: Uri = file()): Intent {
        tap(journey, category)
        tap(journey, "Next")
        tap(journey, "Upload from gallery")
        val picker = pick(journey, uri)
        waitFor("the confirm screen") { screen(journey) as? DocumentConfirmFragment }
        return picker
    }

    /**
     * Reads the SDK's current journey, so the helpers below that default to it must run while that
     * journey is still loaded.
     */
    private fun journeyId() = JalteZo.journeyInfo.journeyId
    /**
     * The !! requires the backend to know the journey id.
     */
    private fun state(journeyId: String = journeyId()) = BackendServer.start().journeys().journeyState(journeyId)!!
    /**
     * Maps each step_id to its result object, or to null when there is none. For example, step 1
     * with result {"status":"SUBMITTED"} maps to 1 → that object.
     */
    private fun results(journeyId: String = journeyId()) = state(journeyId).getAsJsonObject("summary").getAsJsonArray("step_summaries")
        .associate { it.asJsonObject["definition"].asJsonObject["step_id"].asInt to it.asJsonObject["result"]?.asJsonObject }
    private fun statuses(journeyId: String = journeyId()) = results(journeyId).mapValues { it.value?.get("status")?.asString }
    /**
     * Uploads are keyed by the step id as a string. The tests compare image with the picked file's
     * byte count. The result is null while nothing has been uploaded for the step.
     */
    private fun uploaded(stepId: Int) = state().getAsJsonObject("uploads").getAsJsonObject("$stepId")?.get("image")?.asInt

    @Test
    fun initializeRefusesABadKeyWith11AnUnknownKeyWith33AndAnUnknownFlowWith79() {
        val bad = host("auto-flow", clientKey = "not a key!")
        // A malformed key produces two events, an initialize error and a journey error, both with
        // code 11. substringBefore(':') drops their messages.
        assertEquals(listOf("initialize error 11", "error 11"), bad.events.map { it.substringBefore(':') })
        // A well-formed Base64 key passes the local check but is unknown to the server. The
        // refusal arrives asynchronously, hence the waitFor.
        val unknown = host("auto-flow", clientKey = Base64.encodeToString("unknown client key".toByteArray(), Base64.NO_WRAP))
        waitFor("the server's refusal") { unknown.events.isNotEmpty() }
        assertEquals(listOf("initialize error 33: Wrong API credentials (Client Key) provided"), unknown.events)
        // A known key initializes; the journey start then finds no such flow
        val flow = host("no-such-flow")
        waitFor("the flow check") { flow.events.isNotEmpty() }
        assertEquals(listOf("error 79: Flow id is invalid"), flow.events)
        // A flow the backend does not know opens no screen at all.
        assertNull(shadowOf(flow).nextStartedActivity)
    }

    @Test
    fun autoJourneyWithAOneSidedDocumentRunsToItsEnd() {
        val app = host("auto-flow")
        val journey = journey(app)
        front(journey, "Passport")
        tap(journey, "Next")
        // A passport has one side: the selfie comes next
        tap(journey, "Upload from gallery")
        pick(journey)
        tap(journey, "Next")
        waitFor("the steps menu") { screen(journey) as? StepsMenuFragment }
        // The id is taken before Done, because the SDK ends up NOT_INITIALIZED once the journey
        // completes.
        val journeyId = journeyId()
        tap(journey, "Done")
        // Waits for both the completion event and the journey activity finishing.
        waitFor("the journey's end") { "completed true" in app.events && journey.isFinishing }
        assertEquals(listOf("started $journeyId", "completed true"), app.events)
        assertTrue(state(journeyId)["completed"].asBoolean)
        // Step 4, the steps menu, is left out. Side 2 stays INCOMPLETE because a passport has only
        // a front.
        assertEquals(mapOf(1 to "SUBMITTED", 2 to "INCOMPLETE", 3 to "SUBMITTED"), statuses(journeyId) - 4)
        assertEquals(JalteZo.SDKInitializationState.NOT_INITIALIZED, JalteZo.sdkState)
    }

    @Test
    fun introShowsTheFlowsBulletsAndStartOpensTheJourney() {
        val intro = next<JalteZoSDKIntroActivity>(host("auto-flow"))
        assertEquals(listOf("Have your identity document ready", "Find a well lit place", "Be ready to take a selfie"),
            texts(intro.findViewById<RecyclerView>(R.id.intro_bullets)))
        tap(intro, "Start")
        val journey = next<JalteZoSDKJourneyActivity>(intro)
        // The intro closes once the journey screens open.
        assertTrue(intro.isFinishing)
        waitFor("the first step's screen") { screen(journey) as? DocumentCategoryFragment }
    }

    @Test
    fun promptSkipSkipsTheDocumentWithItsBackAndImReadyOpensTheCamera() {
        val journey = journey()
        tap(journey, "Identity card")
        tap(journey, "Next")
        val prompt = waitFor("the prompt") { screen(journey) as? StepFragment }
        assertTrue(texts(prompt.requireView()).containsAll(listOf("Front of your document", "Place the document on a dark surface", "Avoid glare")))
        tap(journey, "Skip")
        // Skipping the front marks both sides INCOMPLETE. The backend updates asynchronously, so
        // the state is polled.
        waitFor("both sides skipped") { statuses().filterValues { it == "INCOMPLETE" }.keys == setOf(1, 2) }
        // A StepFragment could still be the document's prompt, so the current step must also be 3.
        waitFor("the selfie's prompt") { (screen(journey) as? StepFragment)?.takeIf { journey.viewModel.currentStep?.stepId == 3 } }
        tap(journey, "I'm ready")
        waitFor("the selfie camera") { screen(journey) as? SelfieFragment }
    }

    @Test
    fun categoryOffersTheFlowsEnabledCategoriesAndNextTakesTheChoice() {
        val journey = journey()
        val category = waitFor("the category choice") { screen(journey) as? DocumentCategoryFragment }.requireView()
        // The residence permit is not enabled in the flow
        assertEquals(listOf("Passport", "Identity card", "Driving licence"), texts(category.findViewById(R.id.document_categories)))
        // Next stays disabled until a category is chosen.
        assertFalse(category.findViewById<TextView>(R.id.next).isEnabled)
        tap(journey, "Driving licence")
        tap(journey, "Next")
        waitFor("the prompt") { screen(journey) as? StepFragment }
        val chosen = journey.viewModel.currentStep?.selectedDocumentCategory
        // The driving licence choice carries two sides.
        assertEquals(DocumentCategoryType.DrivingLicense to 2, chosen?.documentCategoryType to chosen?.documentSidesCount)
    }

    @Test
    fun documentFromAFileIsShownForConfirmationAndUploadedAsItIs() {
        val journey = journey()
        val bytes = image()
        val picker = front(journey, "Identity card", file(bytes))
        // The picker offers exactly these MIME types, in this order.
        assertEquals(listOf("application/pdf", "image/jpeg", "image/png", "image/heic", "image/heif", "image/exif", "image/jpg", "image/bmp"),
            picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        val confirm = screen(journey)!!.requireView()
        // The confirm image's drawable stays null until the picked file has been decoded.
        waitFor("the picked picture") { confirm.findViewById<ImageView>(R.id.document_scanned_image).drawable }
        tap(journey, "Next")
        // The backend stores the file as it is: its recorded size equals the picked bytes' size.
        waitFor("the upload") { uploaded(1) == bytes.size }
    }

    @Test
    fun pdfForADocumentShowsThePdfIconAndPassesTheRulesAtTheBackend() {
        // menu-flow opens the journey screens straight from the host app, with no intro.
        val journey = next<JalteZoSDKJourneyActivity>(host("menu-flow"))
        // A minimal PDF: header, catalog object, trailer and end marker.
        val pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n".toByteArray()
        tap(journey, "Proof of address")
        tap(journey, "Upload from gallery")
        pick(journey, shared("statement.pdf", pdf.size, pdf))
        val confirm = waitFor("the confirm screen") { screen(journey) as? DocumentConfirmFragment }.requireView()
        val icon = waitFor("the PDF icon") { confirm.findViewById<ImageView>(R.id.document_scanned_image).drawable as? BitmapDrawable }
        // Robolectric's bitmap description names the resource the bitmap came from, and it is also
        // used as the failure message.
        assertTrue(shadowOf(icon.bitmap).description, "resource:com.jaltezo.sdk:drawable/pdf_icn" in shadowOf(icon.bitmap).description)
        tap(journey, "Next")
        waitFor("the statement submitted") { statuses()[23] == "SUBMITTED" }
        assertEquals(pdf.size, uploaded(23))
        // The backend's rules pass for the PDF.
        assertTrue(results()[23]!!["has_passed_rules"].asBoolean)
    }

    @Test
    fun confirmTryAgainTakesTheSideAgainAndNextGoesToTheBack() {
        val journey = journey()
        front(journey, "Identity card")
        tap(journey, "Try again")
        tap(journey, "Upload from gallery")  // on the prompt again
        // Try again led back to the prompt without uploading the front.
        assertNull(uploaded(1))
        pick(journey)
        tap(journey, "Next")
        // An identity card has two sides: the back's camera comes next
        waitFor("the back's camera") { (screen(journey) as? DocumentCaptureFragment)?.takeIf { journey.viewModel.currentStep?.stepId == 2 } }
        // The front's upload may finish after the back's camera opens, so it is awaited on its
        // own.
        waitFor("the front's upload") { uploaded(1) }
    }

    @Test
    fun selfieFromAFileIsConfirmedAndUploaded() {
        val journey = next<JalteZoSDKJourneyActivity>(host("menu-flow"))
        tap(journey, "Selfie")
        tap(journey, "Upload from gallery")
        pick(journey)
        waitFor("the confirm screen") { screen(journey) as? SelfieConfirmFragment }
        tap(journey, "Next")
        waitFor("the steps menu") { screen(journey) as? StepsMenuFragment }
        // The && reads the upload only once the status is SUBMITTED.
        waitFor("the selfie submitted") { statuses()[22] == "SUBMITTED" && uploaded(22)!! > 0 }
    }

    @Test
    fun filesOver4MiBAndOfTypesNotAcceptedAreRefused() {
        val journey = next<JalteZoSDKJourneyActivity>(host("menu-flow"))
        // The expected refusal text comes from the SDK's string resource, not a literal.
        val tooLarge = journey.getString(R.string.image_size_gallery_accepted_msg)
        tap(journey, "Proof of address")
        tap(journey, "Upload from gallery")
        // 4 × 1024 × 1024 + 1 = 4,194,305 bytes, one byte over 4 MiB. The size is the one the
        // provider reports.
        pick(journey, shared("large.png", 4 * 1024 * 1024 + 1))
        assertEquals(tooLarge, dialog())
        tap(journey, "Upload from gallery")
        pick(journey, shared("notes.txt", 10))
        // A text/plain file is refused by its type, whatever its size.
        assertEquals("This file type is not supported.", dialog())
        waitFor("the prompt") { screen(journey) as? StepFragment }
        // Back from the proof of address prompt to the steps menu, to try the selfie.
        journey.onBackPressed()
        tap(journey, "Selfie")
        tap(journey, "Upload from gallery")
        pick(journey, shared("large.jpg", 4 * 1024 * 1024 + 1))
        assertEquals(tooLarge, dialog())
        waitFor("the prompt") { screen(journey) as? StepFragment }
        // After the refusals, neither step has been submitted.
        assertEquals(mapOf(22 to "NOT_SUBMITTED", 23 to "NOT_SUBMITTED"), statuses().filterKeys { it in setOf(22, 23) })
    }
}
