/*
 * Shows a refreshable list of events inside a parent EventFragment, which does the actual loading.
 * A swipe, or the first view creation, calls onRefresh; it turns on the spinner and asks the
 * parent for events, and the parent returns the result through finishLoading. The EventAdapter is
 * built once on sortedArrayList, so new data is copied into that same list instead of replacing
 * it. The RecyclerView shows the adapter wrapped in an EventSectionAdapter that gets the sections
 * list.
 */
package com.solvelio.android.ui.main.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solvelio.android.R
import com.solvelio.android.adapter.EventAdapter
import com.solvelio.android.adapter.EventSectionAdapter
import com.solvelio.android.model.BiibEvent
import kotlinx.android.synthetic.main.fragment_child_event.*
import kotlinx.android.synthetic.main.fragment_child_event.view.*

class EventChildFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    // The EventAdapter holds this exact list object, so it is only cleared and refilled, never
    // reassigned.
    private var sortedArrayList = ArrayList<BiibEvent>()
    private lateinit var adapter: EventAdapter

    // Wrappers for section headers
    private val sections = ArrayList<EventSectionAdapter.Section>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_child_event, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().recyclerView.setHasFixedSize(true)

        // use a linear layout manager
        requireView().recyclerView.layoutManager = LinearLayoutManager(context)

        // specify an adapter
        adapter = EventAdapter(context, sortedArrayList)

        requireView().swipeRefreshLayout.setOnRefreshListener(this)

        // Must come after the adapter is created, because setupUI wraps it.
        setupUI()
        // Starts the first load as soon as the view exists, without waiting for a swipe.
        onRefresh()
    }

    override fun onRefresh() {
        // Skips the work when the fragment is detached. The cast below requires the parent
        // fragment to be an EventFragment and throws otherwise.
        if (isAdded) {
            requireView().swipeRefreshLayout.isRefreshing = true
            (parentFragment as EventFragment).getEvents()
        }
    }

    // Called by the parent when loading ends. The spinner always stops, but the list is replaced
    // only when updateUI is true, so a load that should not change the list keeps the old rows.
    fun finishLoading(sortedArrayList: ArrayList<BiibEvent>, updateUI: Boolean) {
        if (isAdded) {
            requireView().swipeRefreshLayout.isRefreshing = false
            if (updateUI) setupEventDetails(sortedArrayList)
        }
    }

    private fun setupEventDetails(sortedArrayList: ArrayList<BiibEvent>) {
        if (isAdded) {
            // Clearing before adding replaces the old contents; an empty input leaves an empty
            // list and shows the empty text.
            this.sortedArrayList.clear()
            this.sortedArrayList.addAll(sortedArrayList)
            adapter.notifyDataSetChanged()

            // Display empty list text if necessary
            if (sortedArrayList.isEmpty()) {
                requireView().emptyListTV.visibility = View.VISIBLE
            } else {
                requireView().emptyListTV.visibility = View.GONE
            }
        }
    }

    private fun setupUI() {
        if (isAdded) {

            // Wrap items
            val eventSectionAdapter = EventSectionAdapter(requireContext(), R.layout.section, R.id.section_text, adapter).apply {
                setSections(sections.toTypedArray())
            }

            // Set the wrapped adapter on the RecyclerView
            recyclerView.adapter = eventSectionAdapter

            // Forces a redraw of whatever sortedArrayList holds when the wrapper is first
            // attached.
            adapter.notifyDataSetChanged()
        }
    }

}
