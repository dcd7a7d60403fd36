/*
 * Binds journey steps into a sectioned RecyclerView list, giving each row a title, a status text
 * with an icon or spinner, and a thumbnail. bindChild works out the status display from the step's
 * result status and from isStepLocked. isStepLocked reads the shared JalteZo.journeySteps list and
 * the completedSteps map set on the adapter. A thumbnail saved in internal storage takes priority
 * over the step's image URL. Taps on open steps are passed to onStepClickListener as the step id
 * string.
 */
package app.ui.steps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.adapter.listener.setDrawableFromResource
import app.adapter.section.SectionedAdapter
import com.bumptech.glide.Glide
import com.jaltezo.common.JalteZoSDKFileStorageHelper
import com.jaltezo.common.extensions.getColor
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.setImageTint
import com.jaltezo.common.ui.JalteZoTextView
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.JourneySummaryInternal
import com.jaltezo.sdk.data.models.SectionHeader
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepStatus

internal class StepsAdapter(
    private val context: Context?,
    private val journeyId: String,
    primaryColor: Int,
    private val sectionHeaderColor: Int,
    private val detailColor: Int,
    private val itemBackground: Int,
    private val titleFontFamily: String,
    private val detailsTextSize: String,
    private val detailsFontFamily: String,
    sectionItemList: MutableList<SectionHeader>
) : SectionedAdapter<SectionHeader, JourneySummaryInternal.StepSummary, StepsAdapter.HeaderViewHolder, StepsAdapter.StepViewHolder>(
    sectionItemList
) {

    val inflater: LayoutInflater = LayoutInflater.from(
        context
    )
    /**
     * Receives the tapped step's id as a string; while it is null, taps on rows do nothing.
     */
    var onStepClickListener: ((String) -> Unit)? = null

    /**
     * Holders are recycled, so each bind first resets visibility, text colour and icon tint;
     * without this a row could keep the spinner or error colour of the step it showed before. When
     * context is null, only the title is set and the icon and spinner stay hidden.
     */
    override fun bindChild(holder: StepViewHolder, child: JourneySummaryInternal.StepSummary) {
        holder.titleView.text = child.definition.stepTitle ?: ""
        holder.statusIconView.visibility = View.GONE
        holder.progressBar.visibility = View.GONE
        context?.let {
            holder.statusView.setTextColor(ContextCompat.getColor(it, R.color.menu_status_default_color))
            holder.statusIconView.setImageTint(it.getColor(R.string.menu_progress_bar_dark_color, R.string.menu_progress_bar_light_color))

            if (!isStepLocked(child.definition.stepId)) {
                holder.statusIconView.visibility = View.VISIBLE
                when (child.result?.status) {
                    StepStatus.IN_PROGRESS -> {
                        holder.statusView.text = it.getWhiteLabelString(R.string.menu_status_in_progress)
                        holder.statusIconView.visibility = View.GONE
                        holder.progressBar.visibility = View.VISIBLE
                    }

                    StepStatus.SUBMITTED -> {
                        // The when matched a non-null status through result?.status, so result is
                        // non-null inside this branch and the !! cannot throw here.
                        if (child.result!!.isConcluded == true) {
                            holder.statusView.text = it.getWhiteLabelString(R.string.menu_status_submitted)
                            holder.statusIconView.setImageTint(it.getColor(R.string.menu_progress_status_tick_dark_color, R.string.menu_progress_status_tick_light_color))
                            holder.statusIconView.setDrawableFromResource(R.drawable.ic_status_tick)
                        } else if (child.result!!.hasPassedRules == false) {
                            holder.statusView.text = child.result!!.errorUserFeedbackTitle
                            holder.statusView.setTextColor(ContextCompat.getColor(it, R.color.menu_status_error_color))
                            holder.statusIconView.setDrawableFromResource(R.drawable.ic_arrow_right)
                        } else {
                            // Passed or not yet checked, but not concluded: still open from the menu.
                            holder.statusView.text = it.getWhiteLabelString(R.string.menu_status_submitted)
                            holder.statusIconView.setDrawableFromResource(R.drawable.ic_arrow_right)
                        }
                    }

                    StepStatus.INCOMPLETE -> {
                        holder.statusView.text = it.getWhiteLabelString(R.string.menu_status_incomplete)
                        // A concluded incomplete step gets no arrow from this branch.
                        if (child.result!!.isConcluded != true) {
                            holder.statusIconView.setDrawableFromResource(R.drawable.ic_arrow_right)
                        }
                    }

                    else -> {
                        holder.statusView.text = it.getWhiteLabelString(R.string.menu_status_not_submitted)
                        holder.statusIconView.setDrawableFromResource(R.drawable.ic_arrow_right)
                    }
                }
            } else {
                // A locked step shows the in-progress text with the spinner, and its status icon
                // stays hidden from the reset above.
                holder.statusView.text = it.getWhiteLabelString(R.string.menu_status_in_progress)
                holder.progressBar.visibility = View.VISIBLE
            }

            // The key joins journey id and step id with an underscore, e.g. journey "j1" and step
            // 3 give "j1_3"; a stored image is used instead of the remote URL.
            val imageBitmap: Bitmap? = JalteZoSDKFileStorageHelper.getImageFromInternalStorage(
                it, "${journeyId}_${child.definition.stepId}"
            )

            if (imageBitmap != null) {
                holder.thumbnailView.setImageBitmap(imageBitmap)
            }else {
                Glide.with(it).load(child.definition.imageUrl).fitCenter().disallowHardwareConfig()
                    .into(holder.thumbnailView)
            }

            // The condition is checked when the row is tapped, so isStepLocked sees completedSteps
            // as it is at that moment, while child is the one captured at bind. For example, an
            // unlocked NOT_SUBMITTED step 3 invokes the listener with "3".
            holder.itemView.setOnClickListener {
                if (!isStepLocked(child.definition.stepId) && child.result?.status != StepStatus.IN_PROGRESS && child.result?.isConcluded != true) {
                    onStepClickListener?.invoke(child.definition.stepId.toString())
                }
            }
        }
    }

    /**
     * Maps a step id to whether that step is completed; only isStepLocked reads it, and while it
     * is null no step counts as locked.
     */
    var completedSteps: HashMap<Int, Boolean>? = null

    // A step counts as locked once it is completed, or when the following step is its completed back side
    fun isStepLocked(stepId: Int): Boolean {
        // With no journeySteps, no step is locked. The step that follows stepId in list order is
        // checked as its back side, e.g. steps [5 front, 6 Back] with completedSteps {6: true}
        // lock step 5 as well as step 6.
        JalteZo.journeySteps?.let { steps ->
            val currentIndex = steps.indexOfFirst { it.stepId == stepId }
            val backStep = steps.getOrNull(currentIndex + 1)
            if (completedSteps?.get(stepId) == true || (backStep?.documentSide == Step.DocumentSide.Back && completedSteps?.get(
                    backStep.stepId
                ) == true)
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Header styling is applied once when the holder is created, so binds don't repeat it; headers
     * use the details text size with the title font.
     */
    internal inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: JalteZoTextView = itemView.findViewById(R.id.tvTitle)

        init {
            titleView.setTextColor(sectionHeaderColor)
            titleView.setCustomTextSize(detailsTextSize)
            titleView.setCustomFontFamily(titleFontFamily)
        }
    }

    internal inner class StepViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: JalteZoTextView = itemView.findViewById(R.id.tvTitle)
        val statusView: JalteZoTextView = itemView.findViewById(R.id.tvStatus)
        val thumbnailView: ImageView = itemView.findViewById(R.id.thumbnail)
        val statusIconView: AppCompatImageView = itemView.findViewById(R.id.imgViewStatus)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

        init {
            titleView.setCustomTextSize(detailsTextSize)
            titleView.setCustomFontFamily(titleFontFamily)
            titleView.setTextColor(detailColor)
            statusView.setCustomTextSize(detailsTextSize)
            statusView.setCustomFontFamily(detailsFontFamily)
            (itemView.background as GradientDrawable).setColor(itemBackground)
        }
    }
}
