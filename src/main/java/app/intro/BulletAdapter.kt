/*
 * Feeds a RecyclerView with intro bullet rows, each holding a text and an icon. Each view holder
 * applies the adapter's text size, font family and colour once, when it is created. Binding then
 * sets the text and picks the dark or light icon URL from the preferred theme. When that URL is
 * blank, a bundled drawable chosen by the same theme is shown instead.
 */
package app.intro

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jaltezo.common.extensions.getThemedDrawable
import com.jaltezo.common.extensions.isDarkModeEnabled
import com.jaltezo.common.extensions.isRtl
import com.jaltezo.common.ui.JalteZoTextView
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.IntroScreenBullet

class BulletAdapter(
    private val context: Context?,
    items: List<IntroScreenBullet>,
    private val detailColor: Int,
    private val detailsTextSize: String,
    private val detailsFontFamily: String
) : RecyclerView.Adapter<BulletAdapter.BulletViewHolder>() {

    /**
     * The adapter keeps its own copy, so later edits to the caller's list do not shift the
     * positions or the count it reports.
     */
    private val items = ArrayList(items)
    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BulletViewHolder {
        val view = inflater.inflate(R.layout.intro_list_item, parent, false)
        parent.context.isRtl()

        return BulletViewHolder(view)
    }

    override fun onBindViewHolder(holder: BulletViewHolder, position: Int) {
        val item = items[position]
        holder.textView.text = item.text

        // Select icon URL based on theme
        val iconUrl = if (context != null && context.isDarkModeEnabled(JalteZo.preferredTheme)) {
            item.iconURLDark
        } else {
            item.iconURLLight
        }

        // Load icon
        if (!iconUrl.isNullOrBlank()) {
            Glide.with(context!!)
                .load(iconUrl)
                .into(holder.bulletIcon)
        } else {
            // With a null context the safe call yields null, which clears any image left on a
            // recycled holder.
            holder.bulletIcon.setImageDrawable(context?.getThemedDrawable(R.drawable.ic_intro_bullet_dark, R.drawable.ic_intro_bullet_light, JalteZo.preferredTheme))
        }
    }

    override fun getItemCount() = items.size

    inner class BulletViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: JalteZoTextView = itemView.findViewById(R.id.tvText)
        val bulletIcon: ImageView = itemView.findViewById(R.id.ivBullet)

        /**
         * Styling happens here rather than in onBindViewHolder because these values are fixed for
         * the adapter's lifetime. Recycled holders therefore keep them without being restyled.
         */
        init {
            textView.setCustomTextSize(detailsTextSize)
            textView.setCustomFontFamily(detailsFontFamily)
            textView.setTextColor(detailColor)
            itemView.background = null
        }
    }
}
