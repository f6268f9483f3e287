/*
 * Shows one card per session in sessionList, each with a status icon, a text line and a partial
 * ring chart of distance done against distance left. onCreateViewHolder inflates the card layout
 * and onBindViewHolder fills it for the session at the given position. The session's status string
 * picks the ring colour, icon and text, which setUiDetails writes into the holder. generatePieData
 * then turns the completed and remaining distances into a two-slice chart drawn in that colour and
 * the background colour. getItemCount bounds the positions that RecyclerView asks to bind.
 */
package com.solvelio.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solvelio.android.R
import com.solvelio.android.model.EventChallengeSessionList
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler
import timber.log.Timber

/**
 * Recycler view adapter to render the list of event challenges that
 * the user can complete successfully or not.
 * */
class EventChallengeAdapter(
    private val context: Context,
    private val sessionList: EventChallengeSessionList
) : RecyclerView.Adapter<EventChallengeAdapter.EventChallengeViewHolder>() {

    /**
     * RecyclerView adapter's view holder class which provides the UI instances like `TextView` and
     * `ImageView` etc for binding data
     * */
    class EventChallengeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up once per inflated card and reused whenever RecyclerView recycles
         * the holder, so each bind overwrites what an earlier position left in them.
         */
        internal val eventProgressPie: PieChart = itemView.findViewById(R.id.eventProgressPie)
        internal val challengeResultIV: ImageView = itemView.findViewById(R.id.challengeResult)
        internal val challengeValue: TextView = itemView.findViewById(R.id.challengeValue)
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): EventChallengeViewHolder {
        // Passing the parent lets the layout's own size parameters be resolved, while attachToRoot
        // false leaves it to RecyclerView to attach the view.
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_event_challenge, parent, false)
        return EventChallengeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EventChallengeViewHolder, position: Int) {
        Timber.d("Session onBindView called for position: %s", position)
        mSeries1Index = 0
        // The position comes from RecyclerView and stays below getItemCount, so this index stays
        // inside the list.
        val eventChallengeSessionsData = sessionList.sessions[position]
        val eventChallengeSessionsAttributes = eventChallengeSessionsData.attributes

        // default color
        var color = ContextCompat.getColor(context, R.color.colorOrange)
        val completedDistance = eventChallengeSessionsAttributes.completedDistance
        val totalToCompleteDistance = eventChallengeSessionsAttributes.totalToCompleteDistance
        // The remaining distance is the total minus the part already done, for example 10 minus
        // 7.5 gives 2.5.
        var toCompleteDistance = totalToCompleteDistance - completedDistance.toFloat()
        // Going past the goal gives a negative value, for example 10 minus 12 gives -2, which is
        // clamped to 0 so the remaining slice cannot be negative.
        if (toCompleteDistance < 0f) {
            toCompleteDistance = 0f
        }

        // For a status that no branch matches, the colour stays orange and setUiDetails is not
        // called, so the icon and text are not set for this bind.
        when (eventChallengeSessionsAttributes.status) {
            "in_progress" -> if (0F == toCompleteDistance) {
                color = ContextCompat.getColor(context, R.color.color_finished)
                setUiDetails(
                    holder, R.drawable.ic_finished,
                    context.getString(
                        R.string.event_challenge_value,
                        String.format("%.2f", completedDistance),
                        totalToCompleteDistance
                    )
                )
            } else {
                // Otherwise the text shows only the distance still to go, with two decimals, so
                // 2.5 becomes "2.50".
                color = ContextCompat.getColor(context, R.color.color_inprogress)
                setUiDetails(
                    holder, R.drawable.ic_in_progress,
                    context.getString(
                        R.string.event_challenge_in_progress_value, String.format(
                            "%.2f", toCompleteDistance
                        )
                    )
                )
            }
            "finished" -> {
                color = ContextCompat.getColor(context, R.color.color_finished)
                setUiDetails(
                    holder, R.drawable.ic_finished,
                    context.getString(
                        R.string.event_challenge_value,
                        String.format("%.2f", completedDistance),
                        totalToCompleteDistance
                    )
                )
            }
            "failed", "attempt_failed" -> {
                color = ContextCompat.getColor(context, R.color.color_failed)
                setUiDetails(
                    holder, R.drawable.ic_failed,
                    context.getString(
                        R.string.event_challenge_value,
                        String.format("%.2f", completedDistance),
                        totalToCompleteDistance
                    )
                )
            }
            "pending" -> {
                color = ContextCompat.getColor(context, R.color.color_pending)
                setUiDetails(
                    holder, R.drawable.ic_pending,
                    context.getString(
                        R.string.event_challenge_value,
                        String.format("%.2f", completedDistance),
                        totalToCompleteDistance
                    )
                )
            }
            "pending_revive" -> {
                // This status uses the failed colour with its own icon and a fixed text that shows
                // no distances.
                color = ContextCompat.getColor(context, R.color.color_failed)
                setUiDetails(
                    holder, R.drawable.ic_pending_revive,
                    context.getString(R.string.event_challenge_pending_revive)
                )
            }
            "success_revive" -> {
                // This status looks like a failure, with the failed colour and icon, but the text
                // still shows completed and total distance.
                color = ContextCompat.getColor(context, R.color.color_failed)
                setUiDetails(
                    holder, R.drawable.ic_failed,
                    context.getString(
                        R.string.event_challenge_value,
                        String.format("%.2f", completedDistance),
                        totalToCompleteDistance
                    )
                )
            }
            else -> {
            }
        }

        // color of the remaining part of the ring
        val initColor = ContextCompat.getColor(context, R.color.colorPrimaryBackground)
        // The order must match the entry order in generatePieData: the first colour paints the
        // completed slice and the second paints the remaining slice.
        val colors: ArrayList<Int> = arrayListOf(color, initColor)

        with(holder.eventProgressPie) {
            // A hole of 85 percent of the radius leaves only a thin outer band, so the pie is
            // drawn as a ring.
            this.holeRadius = 85F
            this.setHoleColor(ContextCompat.getColor(context, R.color.colorPrimary))
            this.description.isEnabled = false
            this.legend.isEnabled = false
            this.setDrawEntryLabels(false)
            this.setDrawMarkers(false)
            this.setTouchEnabled(false)
            this.setHighlightPerTapEnabled(false)
            // The slices are spread over 300 degrees rather than the full circle, which leaves a
            // 60-degree gap.
            this.maxAngle = 300F
            this.rotationAngle = 120F // Leaves the gap of the ring at the bottom
            // The 1500 ms animation runs again on each bind, including when a recycled card is
            // bound.
            this.animateY(1500, Easing.EaseInOutQuad)
            // The data is set after all chart settings, so the new slices are drawn with this
            // configuration.
            this.data = generatePieData(
                toCompleteDistance, completedDistance,
                eventChallengeSessionsAttributes.description, colors
            )
        }
    }

    /**
     * Set's the UI details by obtaining the UI references from
     * view holder and binding the relevant icons and text
     * */
    private fun setUiDetails(holder: EventChallengeViewHolder, icon: Int, text: String) {
        // The icon is a drawable resource id, and AppCompatResources also inflates vector
        // drawables on older platform versions.
        val drawable = AppCompatResources.getDrawable(context, icon)
        holder.challengeResultIV.setImageDrawable(drawable)
        holder.challengeValue.text = text
    }

    /**
     * Generates the [PieData] with different colors for each chart representations for different entries.
     * */
    private fun generatePieData(
        toCompleteDistance: Float,
        completedDistance: Float,
        label: String?,
        colors: ArrayList<Int>
    ): PieData {
        // The slice sizes follow the two values, so completed 7.5 and remaining 2.5 give 75 and 25
        // percent of the 300-degree arc.
        val entries = ArrayList<PieEntry>().apply {
            add(PieEntry(completedDistance))
            add(PieEntry(toCompleteDistance))
        }

        // The label becomes the data set's name, but it does not appear because the legend is
        // turned off in onBindViewHolder.
        return PieData(PieDataSet(entries, label).apply {
            with(this) {
                // An empty string is returned for every slice value, so no numbers are drawn on
                // the ring.
                valueFormatter = object : IValueFormatter {
                    override fun getFormattedValue(
                        value: Float,
                        entry: Entry?,
                        dataSetIndex: Int,
                        viewPortHandler: ViewPortHandler?
                    ): String {
                        // Value labels are hidden
                        return ""
                    }
                }
                this.colors = colors
            }
        })
    }

    private var mSeries1Index = 0

    /**
     * The list size is the item count, so each session gets exactly one card.
     */
    override fun getItemCount() = sessionList.sessions.size
}
