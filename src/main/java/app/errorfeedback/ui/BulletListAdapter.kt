/*
 * Shows a list of strings in a RecyclerView, each row starting with a bullet that is a remote
 * image loaded with Glide, a text bullet or a drawable resource. onCreateViewHolder inflates the
 * row and records the layout direction, and onBindViewHolder uses that direction to choose between
 * the RTL and LTR image links. Text size, font, color and row background are applied once per
 * created holder.
 */
package app.errorfeedback.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.listener.setDrawableFromResource
import com.bumptech.glide.Glide
import com.jaltezo.common.extensions.isRtl
import com.jaltezo.common.ui.JalteZoTextView
import com.jaltezo.sdk.R

class BulletListAdapter(
    private val context: Context?,
    items: List<String>,
    private val bullet: String?,
    private val bulletLtrLink: String?,
    private val bulletRtlLink: String?,
    private val detailColor: Int,
    private val bulletBackground: Int,
    private val detailsTextSize: String,
    private val detailsFontFamily: String,
    private val bulletDrawable: Int
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Stays false until the first onCreateViewHolder call, and each inflation overwrites it from
     * the parent's context, so one value serves every row.
     */
    private var isRtl: Boolean = false
    /**
     * Copies the given list, so later changes to the caller's list do not change the rows shown.
     */
    private val items = ArrayList(items)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This cast only holds because onCreateViewHolder creates nothing but BulletViewHolder.
        val viewHolder = holder as BulletViewHolder
        viewHolder.textView.text = items[position]
        // Both directions use the same order: the direction's image link first, then the text
        // bullet, then the drawable; for example a blank bulletRtlLink with bullet "•" shows the
        // text bullet.
        if (isRtl) {
            when {
                bulletRtlLink.isNullOrBlank().not() -> {
                    // Throws if the adapter was built with a null context while a link is set.
                    Glide.with(context!!)
                        .load(bulletRtlLink)
                        .into(viewHolder.iconView)
                }
                bullet.isNullOrBlank().not() -> {
                    viewHolder.bulletView.text = bullet
                }
                else -> {
                    viewHolder.iconView.setDrawableFromResource(bulletDrawable)
                }
            }
        } else {
            if (bulletLtrLink.isNullOrBlank()) {
                if (bullet.isNullOrBlank()) {
                    viewHolder.iconView.setDrawableFromResource(bulletDrawable)
                } else {
                    viewHolder.bulletView.text = bullet
                }
            } else {
                Glide.with(context!!)
                    .load(bulletLtrLink)
                    .into(viewHolder.iconView)
            }
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.bullet_list_item, parent, false)
        // The direction is read at inflation, not at bind time.
        isRtl = parent.context.isRtl()
        return BulletViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class BulletViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var bulletView: JalteZoTextView = itemView.findViewById(R.id.tvBullet)
        var textView: JalteZoTextView = itemView.findViewById(R.id.tvText)
        var iconView: ImageView = itemView.findViewById(R.id.ivBullet)

        /**
         * Runs once per created holder, so recycled rows keep this styling without it being set
         * again on each bind; the font family is applied only to the item text.
         */
        init {
            textView.setCustomTextSize(detailsTextSize)
            textView.setCustomFontFamily(detailsFontFamily)
            textView.setTextColor(detailColor)
            bulletView.setTextColor(detailColor)
            bulletView.setCustomTextSize(detailsTextSize)
            (itemView.background as GradientDrawable).setColor(bulletBackground)
        }
    }
}
