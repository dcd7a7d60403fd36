/*
 * Holds the helpers every journey test uses to drive the example host app and the SDK under
 * Robolectric's paused main looper. waitFor is the core, and every other lookup polls through it.
 * It runs the looper and its clock in 50 ms steps until a condition yields, so navigation, dialogs
 * and server round trips are awaited instead of assumed. host restarts the backend replacement and
 * unloads the SDK before each launch, next builds the activity the SDK started, and tap, pick and
 * dialog act on the screens as a user would.
 */
package com.jaltezo.test

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.jaltezo.backend.BackendServer
import com.jaltezo.example.ExampleHostActivity
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** What the tests share: the backend replacement, the example host app, and a main looper that runs while they wait. */
object JourneyRun {

    /** Runs the main looper (its clock too) until [condition] gives a value other than null or false. */
    fun <T> waitFor(what: String, timeoutMs: Long = 20000, condition: () -> T?): T {
        // The timeout counts wall-clock time, while each loop advances looper time by 50 ms.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // A false result keeps waiting, so a Boolean condition returns only true; any other
            // non-null value is returned as it is.
            condition()?.let { if (it != false) return it }
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            // The short real sleep lets work on other threads progress between polls.
            Thread.sleep(20)
        }
    }

    /** The example host app, started on [flow] (resuming [journeyId] if given, [dynamic] for the step-by-step API) against the backend replacement. */
    fun host(flow: String, journeyId: String? = null, clientKey: String? = null, dynamic: Boolean = false): ExampleHostActivity {
        BackendServer.start()
        // Unloads the SDK so each host begins from an unloaded SDK, whatever an earlier journey
        // left.
        JalteZo.unloadSDK()
        val intent = Intent().putExtra(ExampleHostActivity.EXTRA_FLOW, flow).putExtra(ExampleHostActivity.EXTRA_DYNAMIC, dynamic)
        journeyId?.let { intent.putExtra(ExampleHostActivity.EXTRA_JOURNEY_ID, it) }
        clientKey?.let { intent.putExtra(ExampleHostActivity.EXTRA_CLIENT_KEY, it) }
        // setup runs the activity through create, start and resume, so the host starts its journey
        // straight away.
        return Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
    }

    /** The activity the SDK started from [from], created and resumed. */
    inline fun <reified A : Activity> next(from: Activity): A {
        // nextStartedActivity removes the intent it returns, so each start is taken only once.
        val intent = waitFor("an activity started from ${from.javaClass.simpleName}") { shadowOf(from).nextStartedActivity }
        // Builds A from the SDK's own intent, keeping its extras.
        return Robolectric.buildActivity(A::class.java, intent).setup().get()
    }

    /** The screen the journey activity shows. */
    internal fun screen(activity: JalteZoSDKJourneyActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.journey_nav_host)

    /**
     * Depth first, with each ViewGroup listed before its children.
     */
    fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    fun texts(root: View): List<String> = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    /** A small PNG that decodes as an image, as a capture or a picked file gives. */
    fun image(): ByteArray = ByteArrayOutputStream().also {
        // Written with javax.imageio on the JVM: an all-black 64x48 image encoded as PNG.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** Taps the shown, enabled view reading [text] (a list row by the row itself; lists scroll to it), as a user would. */
    fun tap(activity: Activity, text: String) {
        // When nothing matches, every RecyclerView scrolls down by half its height and null is
        // returned, so the next poll looks again further down.
        val view = waitFor("\"$text\" on ${activity.javaClass.simpleName}") {
            val all = views(activity.window.decorView)
            all.firstOrNull { it is TextView && it.text.toString() == text && it.isShown && it.isEnabled }
                ?: all.filterIsInstance<RecyclerView>().forEach { it.scrollBy(0, it.height / 2) }.let { null }
        }
        // Clicks the view or its nearest clickable ancestor, such as a list row; first throws if
        // none is clickable.
        generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
    }

    /** A file the user keeps, as the file Uri a gallery app answers with. */
    fun file(bytes: ByteArray = image()): Uri =
        Uri.fromFile(File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().cacheDir).apply { writeBytes(bytes) })

    /** Answers the SDK's file picker (ACTION_PICK), started from [activity], with [uri] as the user's pick. */
    fun pick(activity: Activity, uri: Uri = file()): Intent {
        // nextStartedActivityForResult removes the request it returns, so a second pick waits for
        // a new picker.
        val picker = waitFor("the file picker") { shadowOf(activity).nextStartedActivityForResult }.intent
        assertEquals(Intent.ACTION_PICK, picker.action)
        // Delivers RESULT_OK with the Uri as data, as a gallery answering ACTION_PICK would.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        return picker
    }

    /** The message of the dialog shown, once it shows; its [button] is then tapped. */
    fun dialog(button: Int = R.id.btn_action): String {
        // Polls until the latest dialog is showing.
        val dialog = waitFor("a dialog") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        val message = dialog.findViewById<TextView>(R.id.txt_message).text.toString()
        // Taps the given button, the action button by default, and returns the message read before
        // the tap for checking.
        dialog.findViewById<View>(button).performClick()
        return message
    }
}
