/*
 * Provides the section header row of the steps history list, showing a single title string.
 * StepsHistoryItem rows refer to an instance of it as their header. FlexibleAdapter compares
 * headers through equals and hashCode, which both use only the title, to tell when several rows
 * share one section.
 */
package com.solvelio.android.item

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvelio.android.R

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractHeaderItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class StepsHistoryHeaderItem(val title: String) : AbstractHeaderItem<StepsHistoryHeaderItem.ViewHolder>() {

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: List<Any>?
    ) {
        holder.title.text = title
    }

    override fun equals(other: Any?): Boolean {
        return if (other is StepsHistoryHeaderItem) {
            title == other.title
        } else false
    }

    override fun hashCode(): Int {
        return title.hashCode()
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_header_steps_history
    }

    /**
     * The title view is found once when the holder is created and is reused on every later bind.
     */
    class ViewHolder(view: View, adapter: FlexibleAdapter<*>) : FlexibleViewHolder(view, adapter) {
        var title: TextView = view.findViewById<View>(R.id.tv_stepshistory_item_header) as TextView

    }
}
