/*
 * Glide listener that puts the loaded image, or a fallback bitmap, into the selfie fragment's
 * journey view model and reports the outcome through the optional callback.
 */
package app.ui.selfie

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.adapter.listener.copyBitmap
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

internal class BitmapLoadListener(
    val fragment: SelfieFragment,
    val placeholder: Bitmap?,
    val callback: ((Boolean) -> Unit)?
) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        // The placeholder may be null, which clears the shown bitmap.
        fragment.journeyViewModel.bitmap.value = placeholder
        callback?.invoke(false) // report failure
        return false
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        // A null resource leaves the bitmap unchanged yet still reports success. A drawable that
        // is not a `BitmapDrawable` falls back to the placeholder.
        resource?.let {
            if (it is BitmapDrawable) {
                fragment.journeyViewModel.bitmap.value = it.bitmap?.copyBitmap()
            } else {
                fragment.journeyViewModel.bitmap.value = placeholder
            }
        }
        callback?.invoke(true) // report success
        // Returning false in both methods lets Glide still run its own handling of the target.
        return false
    }
}
