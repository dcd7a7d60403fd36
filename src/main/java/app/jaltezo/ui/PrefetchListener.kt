/*
 * Glide listener for prefetch requests that logs each failed load and otherwise stays silent; both
 * methods return false, so Glide still delivers the outcome to the target as usual.
 */
package app.jaltezo.ui

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.jaltezo.common.log.TraceLog

internal class PrefetchListener: RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        TraceLog("PrefetchResource", "onLoadFailed() $e")
        return false
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

        return false
    }
}
