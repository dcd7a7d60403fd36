/*
 * Hosts a journey screen that can preload white-label resources through Glide and tint the status
 * bar, and replaces the default back action with a confirmation dialog. Confirming sets cancelled,
 * notifies the global journey callback, passes the current journey info to the overridable
 * onJourneyLoaded hook and finishes; declining only clears cancelled.
 */
package app.jaltezo.ui

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.jaltezo.common.WhiteLabel
import com.jaltezo.common.data.models.JalteZoSDKClientSDKType
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.isDarkColor
import com.jaltezo.common.extensions.showConfirmationDialog
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.JourneyInfo

open class JourneyActivity : AppCompatActivity() {

    var cancelled: Boolean = false

    /**
     * Prefetching resources
     */
    fun prefetchResources() {
        // Keeps resources tagged for all client types or for the mobile SDK; entries with a null
        // or empty URL are skipped below.
        val prefetchRequests = WhiteLabel.prefetchResources.filter { it.clientSDKType == JalteZoSDKClientSDKType.All || it.clientSDKType == JalteZoSDKClientSDKType.MobileSDK }.toList()
        prefetchRequests.forEach {
            it.resourceUrl?.let { url ->
                if(url.isNotEmpty()) {
                    TraceLog("PrefetchResource", url)
                    val options = RequestOptions().priority(Priority.HIGH)
                    // preload() fetches into the cache without displaying anything;
                    // DiskCacheStrategy.DATA keeps the raw downloaded data on disk, and the
                    // listener only logs failures.
                    Glide.with(this as Context).load(it.resourceUrl).fitCenter().diskCacheStrategy(
                        DiskCacheStrategy.DATA
                    ).apply(options).addListener(
                        PrefetchListener()
                    ).preload()
                }
            }
        }
    }

    open fun onJourneyLoaded(journeyInfo: JourneyInfo?){}

    /**
     * Apply status bar color
     */
    fun applyStatusBarColor(color: Int?) {
        color?.let {
            window?.statusBarColor = it
            // A color that isDarkColor reports as not dark requests light-appearance bars, which
            // Android draws with dark icons; a null color leaves the bar untouched.
            WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = !color.isDarkColor()
        }

    }

    override fun onBackPressed() {
        // Reading journeyInfo before it is set throws UninitializedPropertyAccessException; that
        // case becomes null, which then reaches both the callback and the hook.
        val journeyInfo: JourneyInfo? = try { JalteZo.journeyInfo } catch (e: UninitializedPropertyAccessException){null}
        showConfirmationDialog(
            getWhiteLabelString(R.string.confirmation),
            getWhiteLabelString(R.string.cancel_journey),
            getWhiteLabelString(R.string.yes),
            getWhiteLabelString(R.string.no),
            positive@{
                cancelled = true
                JalteZo.journeyCallback?.onJourneyCancelled(journeyInfo)
                onJourneyLoaded(journeyInfo)
                finish()
            },
            negative@{
                cancelled = false
            },
            isCancellable = false
        )
    }
}
