/*
 * Shows a horizontally snapping carousel of event challenge sessions, passed in through the
 * fragment arguments, with the selected session's description under it. onViewCreated reads the
 * list and uses displayChallengeView to show either the carousel views or the empty-state text. It
 * then waits for a layout pass to measure the width, sets the side padding, attaches the adapter,
 * snap listener and tap-to-scroll, and jumps to the session running now. Each snap then calls
 * onPositionChange, which updates the description and hides the progress arrow at either end.
 * currentSession caches the session found by date, so later lookups match it by id.
 */
package com.solvelio.android.ui.event.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.dant.centersnapreyclerview.SnappingRecyclerView
import com.solvelio.android.R
import com.solvelio.android.adapter.EventChallengeAdapter
import com.solvelio.android.helper.ItemClickSupport
import com.solvelio.android.helper.Utilities
import com.solvelio.android.model.EventChallengeSessionList
import com.solvelio.android.model.EventChallengeSessionsData
import com.solvelio.android.ui.event.activity.EventProgressActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class EventChallengeFragment : Fragment(), SnappingRecyclerView.SnappingRecyclerViewListener {
    /**
     * Starts empty and is replaced in onViewCreated by the list deserialized from the arguments.
     */
    internal var sessionList = EventChallengeSessionList()
    internal var eventChallengeAdapter: EventChallengeAdapter? = null
    /**
     * Null until getAdapterPositionOfCurrentSession finds a session whose dates span the current
     * time; after that, lookups match by this session's id.
     */
    private var currentSession: EventChallengeSessionsData? = null
    private var currentSessionPosition: Int = 0
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_event_challenge, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The host must be EventProgressActivity, or this cast throws.
        val activity = activity as EventProgressActivity

        // Throws if the fragment was not built through newInstance, because the arguments or this
        // key would be missing.
        sessionList = arguments!!.getSerializable(SESSION_LIST) as EventChallengeSessionList

        val eventChallengeLayout = view.findViewById<LinearLayout>(R.id.eventChallengeLayout)
        val eventLayoutObserver = eventChallengeLayout.viewTreeObserver

        // A null or empty list shows only the no-challenges text and skips all carousel setup.
        if (sessionList.sessions != null && sessionList.sessions!!.isNotEmpty()) {

            displayChallengeView(false)
            // Setup waits for a layout pass because measuredWidth is still 0 before the layout has
            // been measured.
            eventLayoutObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener is only removed inside this branch, so while the fragment is
                    // not added it stays registered and fires again on later passes.
                    if (isAdded) {
                        val challengeLayout = requireView().findViewById<LinearLayout>(R.id.eventChallengeLayout)
                        val challengeLayoutSize = challengeLayout.measuredWidth
                        // Half of the 200dp item size, so this is the distance from an item's
                        // centre to its edge.
                        val heightWidth = Utilities.getDP(activity, 200f).toInt() / 2
                        val margin = Utilities.getDP(activity, 10f).toInt()
                        // Center the first and last items horizontally in the layout
                        val padding = challengeLayoutSize / 2 - (heightWidth + margin)
                        // Example: with a 1080 px layout at 3x density, heightWidth is 300 and
                        // margin is 30, so padding is 540 - 330 = 210 px on each side.
                        requireView().findViewById<SnappingRecyclerView>(R.id.challengesRecyclerView)
                            .setPadding(padding, 0, padding, 0)

                        // The adapter exists only from here on, so lastPosition returns null
                        // before this listener has run.
                        eventChallengeAdapter = EventChallengeAdapter(activity, sessionList)
                        requireView().findViewById<SnappingRecyclerView>(R.id.challengesRecyclerView).layoutManager =
                            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                        requireView().findViewById<SnappingRecyclerView>(R.id.challengesRecyclerView).adapter =
                            eventChallengeAdapter
                        // Routes snap events to onPositionChange and scroll events to onScroll.
                        requireView().findViewById<SnappingRecyclerView>(R.id.challengesRecyclerView)
                            .setListener(this@EventChallengeFragment)

                        // Tapping an item scrolls to it smoothly, and the resulting snap updates
                        // the description through the listener.
                        ItemClickSupport.addTo(requireView().findViewById(R.id.challengesRecyclerView))
                            .setOnItemClickListener { _, position, _ ->
                                requireView().findViewById<SnappingRecyclerView>(R.id.challengesRecyclerView)
                                    .smoothScrollToPosition(position)
                            }
                        //Find challenge position current date
                        val currentSessionPos = getAdapterPositionOfCurrentSession()
                        // Jumps without animation to the matched session, or to index 0 when none
                        // matches.
                        requireView().findViewById<SnappingRecyclerView>(R.id.challengesRecyclerView)
                            .scrollToPosition(currentSessionPos)
                        val currentDescription = sessionList.sessions!!.get(currentSessionPos).attributes.description
                        val descriptionTV = requireView().findViewById<TextView>(R.id.challengeDescTV) as TextView
                        descriptionTV.text = currentDescription
                       //Remove this observer
                        val challengeLayout2 = requireView().findViewById<LinearLayout>(R.id.eventChallengeLayout)
                        // Runs the setup once, so the adapter and listeners are not rebuilt on
                        // every later layout pass.
                        challengeLayout2.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
        } else {
            displayChallengeView(true)
        }

    }


    /**
     * Passing true shows only noChallengesTv; passing false shows the carousel, gradients, arrows,
     * triangle and description, and hides the empty text.
     */
    private fun displayChallengeView(displayNoChallenge: Boolean) {
        requireView().findViewById<ImageView>(R.id.gradientLeftIV).visibility = if (displayNoChallenge) GONE else VISIBLE
        requireView().findViewById<ImageView>(R.id.gradientRightIV).visibility = if (displayNoChallenge) GONE else VISIBLE
        requireView().findViewById<ImageView>(R.id.progressLeftIV).visibility = if (displayNoChallenge) GONE else VISIBLE
        requireView().findViewById<ImageView>(R.id.progressRightIV).visibility = if (displayNoChallenge) GONE else VISIBLE
        requireView().findViewById<SnappingRecyclerView>(R.id.challengesRecyclerView).visibility = if (displayNoChallenge) GONE else VISIBLE
        requireView().findViewById<ImageView>(R.id.triangleIV).visibility = if (displayNoChallenge) GONE else VISIBLE
        requireView().findViewById<TextView>(R.id.challengeDescTV).visibility = if (displayNoChallenge) GONE else VISIBLE
        requireView().findViewById<TextView>(R.id.noChallengesTv).visibility = if (displayNoChallenge) VISIBLE else GONE
    }

    /**
     * Needs sessions to be non-null. With a cached currentSession it returns the index whose id
     * matches, or 0 if no id matches. Otherwise it returns the first session that has started and
     * not yet ended, caching it, or 0 if none qualifies.
     */
    internal fun getAdapterPositionOfCurrentSession(): Int {
        for (i in 0 until sessionList.sessions!!.size) {
            if (currentSession != null) {
                if (sessionList.sessions!!.get(i).id == currentSession!!.id) return i
            } else {
                val sessionData = sessionList.sessions!!.get(i)
                // Formats the current time as a UTC string, so it is parsed by the same
                // jodaParseDate as the session dates.
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                val calendar = Calendar.getInstance()
                val currentDate = formatter.format(calendar.time)
                // Example: a session from 10:00 to 12:00 checked at 11:00 gives started true,
                // because the start is earlier than now, and not-ended true, because the end is
                // not earlier than now, so it is selected. A start exactly equal to now gives
                // false.
                val isSessionStartedCompareCurrentDate = isAfterTimeA(sessionData.attributes.startAt, currentDate)
                val isSessionEndedCompareCurrentDate = isBeforeTimeA(sessionData.attributes.endAt, currentDate)

                if (isSessionStartedCompareCurrentDate && isSessionEndedCompareCurrentDate) {
                    currentSession = sessionData
                    return i
                }
            }
        }
        return 0
    }

    /**
     * Returns the last adapter index, which is -1 for an empty adapter, or null before the adapter
     * is created.
     */
    private fun lastPosition(): Int? {
        eventChallengeAdapter?.let {
            return it.itemCount - 1
        }
        return null
    }

    /**
     * Returns true only when timeA is strictly earlier than timeB; equal times give false.
     */
    private fun isAfterTimeA(timeA: String, timeB: String): Boolean {
        val joinDate1 = Utilities.jodaParseDate(timeA)
        val joinDate2 = Utilities.jodaParseDate(timeB)
        return joinDate1.compareTo(joinDate2) < 0
    }

    /**
     * True when timeA is equal to or later than timeB.
     */
    private fun isBeforeTimeA(timeA: String, timeB: String): Boolean {
        return !isAfterTimeA(timeA, timeB)
    }

    /**
     * Indexes sessions directly, so the position must lie within the list.
     */
    override fun onPositionChange(position: Int) {
        if (isAdded) {
            if (sessionList.sessions != null && sessionList.sessions!!.isNotEmpty()) {
                val description = sessionList.sessions!![position].attributes.description
                val descriptionTV = requireView().findViewById(R.id.challengeDescTV) as TextView
                descriptionTV.text = description

                currentSessionPosition = position
                // The first item hides the left arrow, the last item hides the right one, middle
                // items show both, and both stay visible if the adapter is missing. A single-item
                // list takes this first branch.
                if (position == 0) {
                    requireView().findViewById<ImageView>(R.id.progressLeftIV).visibility = GONE
                    requireView().findViewById<ImageView>(R.id.progressRightIV).visibility = View.VISIBLE
                } else {
                    lastPosition()?.let { lastPos ->
                        if (position == lastPos) {
                            requireView().findViewById<ImageView>(R.id.progressLeftIV).visibility = View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.progressRightIV).visibility = GONE
                        } else {
                            requireView().findViewById<ImageView>(R.id.progressLeftIV).visibility = View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.progressRightIV).visibility = View.VISIBLE
                        }
                    } ?: run {
                        requireView().findViewById<ImageView>(R.id.progressLeftIV).visibility = View.VISIBLE
                        requireView().findViewById<ImageView>(R.id.progressRightIV).visibility = View.VISIBLE

                    }
                }
            } else {
                requireView().findViewById<ImageView>(R.id.progressLeftIV).visibility = GONE
                requireView().findViewById<ImageView>(R.id.progressRightIV).visibility = GONE

            }
        }
    }

    /**
     * Left empty; only snap positions are handled.
     */
    override fun onScroll(dx: Int, dy: Int) {
    }

    companion object {
        /**
         * Shared key used by newInstance to write the list and by onViewCreated to read it.
         */
        private val SESSION_LIST = "session_list"
        /**
         * Stores the list as a Serializable in the arguments, which onViewCreated requires.
         */
        fun newInstance(sessionList: EventChallengeSessionList): EventChallengeFragment {
            val fragment = EventChallengeFragment()
            val args = Bundle()
            args.putSerializable(SESSION_LIST, sessionList)
            fragment.arguments = args
            return fragment
        }
    }
}
