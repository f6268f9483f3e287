/*
 * Shows one numbered step of a device check as a row in a FlexibleAdapter list. The adapter
 * inflates the layout from getLayoutRes, builds a ViewHolder through createViewHolder, then calls
 * bindViewHolder, which writes the step's bullet number and description into the row's two text
 * views.
 */
package com.solvelio.android.item

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvelio.android.R
import com.solvelio.android.model.CheckDeviceStep

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

/**
 * The step is nullable in the constructor, but equals and bindViewHolder dereference it with !!,
 * so every item given to the adapter needs a non-null step.
 */
class CheckDeviceItem(private var checkDeviceStep: CheckDeviceStep?) :
    AbstractFlexibleItem<CheckDeviceItem.ViewHolder>() {


    /**
     * Two items are equal when their steps have the same description text, so rows with identical
     * descriptions count as the same item even if their bullet numbers differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other is CheckDeviceItem) {
            return checkDeviceStep!!.description == other.checkDeviceStep!!.description
        }
        return false
    }

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any?>
    ) {
        // The text views are looked up by id on every bind rather than cached in the ViewHolder.
        holder.view.findViewById<TextView>(R.id.tv_checkDevice_steps_prefix).text = checkDeviceStep!!.bulletNumber
        holder.view.findViewById<TextView>(R.id.tv_checkDevice_steps).text = checkDeviceStep!!.description
    }

    override fun hashCode(): Int {
        return checkDeviceStep?.hashCode() ?: 0
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_check_device_steps
    }

    inner class ViewHolder(
        var view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ) : FlexibleViewHolder(view, adapter)
}
