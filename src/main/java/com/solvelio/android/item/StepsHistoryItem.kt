/*
 * Renders one entry of the steps history list: a source icon, a date, a weekday and the step count
 * of a StepData record. As an ISectionable row it holds a StepsHistoryHeaderItem that the adapter
 * uses to group rows under a header. bindViewHolder reads the record's attributes and converts the
 * date into the current profile's timezone before formatting it. It then fills the views that the
 * ViewHolder cached when it was created.
 */
package com.solvelio.android.item

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.solvelio.android.R
import com.solvelio.android.helper.Utilities
import com.solvelio.android.model.ProfileManager
import com.solvelio.android.model.StepData
import com.solvelio.android.ui.base.BaseApplication

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.flexibleadapter.items.ISectionable
import eu.davidea.viewholders.FlexibleViewHolder

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import timber.log.Timber

class StepsHistoryItem(
    val step: StepData
) : AbstractFlexibleItem<StepsHistoryItem.ViewHolder>(),
    ISectionable<StepsHistoryItem.ViewHolder, StepsHistoryHeaderItem> {

    /**
     * Assigned through setHeader; null means the row sits under no section header.
     */
    private var headerItem: StepsHistoryHeaderItem? = null


    override fun getHeader(): StepsHistoryHeaderItem? {
        return headerItem
    }

    override fun setHeader(header: StepsHistoryHeaderItem?) {
        this.headerItem = header
    }

    /**
     * Identity is the step id alone, so a refreshed StepData with the same id counts as the same
     * row.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is StepsHistoryItem) {
            step.stepId == other.step.stepId
        } else false
    }

    override fun hashCode(): Int {
        // The hash uses the step id alone, matching equals.
        return step.stepId.hashCode()
    }

    override fun createViewHolder(
        view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any?>?
    ) {
        val context: Context = holder.itemView.context
        val attributes = step.attributes

        val sourceType = attributes.sourceType
        val date = attributes.date
        val count: Int = attributes.stepsCount

        // Only the two known source names pick an icon; for any other source the image view is not
        // set here.
        if ("Google Fit" == sourceType) {
            holder.stepsHistoryTypeIV.setImageDrawable(
                AppCompatResources.getDrawable(
                    context,
                    R.drawable.ic_gfit_symbol
                )
            )
        } else if ("Apple Health" == sourceType)
            holder.stepsHistoryTypeIV.setImageDrawable(
                AppCompatResources.getDrawable(
                    context,
                    R.drawable.ic_apple_health
                )
            )

        val dateParse = Utilities.parseDate(date)
        val dateParseFormat =
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // The timezone comes from the current profile, which is fetched from the shared
        // ProfileManager with the application context on each bind.
        var tZone = ProfileManager.getSharedInstance()
            .getCurrentProfile(
                BaseApplication.getContext() as Context
            ).profileData.attributes.timezone

        // An empty profile timezone falls back to the device's default zone id.
        if ("" == tZone) tZone = TimeZone.getDefault().id

        // The zone decides which calendar day is shown: an instant at 23:30 UTC formats as the
        // following day in a zone two hours ahead of UTC.
        dateParseFormat.timeZone = TimeZone.getTimeZone(tZone) //convert date in TimeZone

        val getDate = Utilities.convertStringDateParamToMobileCalendar(dateParseFormat.format(dateParse))

        holder.stepsHistoryDateTV.text = getDate
        Timber.d(dateParse.toString())
        // The weekday is taken from the parsed date directly, not from the zone-adjusted string
        // used for the date text.
        val getDay = Utilities.getDay(dateParse)
        holder.stepsHistoryDayTV.text = getDay

        val getText: CharSequence = context.getText(R.string.stepshistory_steps_append)
        // For example, a count of 8000 gives "8000 " followed by the localized suffix string.
        holder.stepsHistoryCountTV.text = String.format("%d %s", count, getText)
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_steps_history
    }

    class ViewHolder(itemView: View, adapter: FlexibleAdapter<*>?) :
        FlexibleViewHolder(itemView, adapter) {
        var stepsHistoryTypeIV: ImageView = itemView.findViewById(R.id.stepsHistoryTypeIV)
        var stepsHistoryDateTV: TextView = itemView.findViewById(R.id.stepsHistoryDateTV)
        var stepsHistoryDayTV: TextView = itemView.findViewById(R.id.stepsHistoryDayTV)
        var stepsHistoryCountTV: TextView = itemView.findViewById(R.id.stepsHistoryCountTV)
    }
}
