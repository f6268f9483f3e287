/*
 * Loads events from ApiProvider and shows them in two tabs: events running now, and all others.
 * Each successful load sorts the events into the onGoingEvents and otherEvents lists and passes
 * them to the two child fragments. The child fragments are kept across recreation under fixed
 * keys, so loads reach the instances the pager shows. If no running event has been joined, the
 * pager jumps to the second tab. Swipe-to-refresh repeats the same load.
 */
package com.solvelio.android.ui.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.solvelio.android.R;
import com.solvelio.android.adapter.ViewPagerAdapter;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.BiibEvent;
import com.solvelio.android.model.EventList;
import com.solvelio.android.network.ApiProvider;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;

public class EventFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private ViewPager mViewPager;
    private EventChildFragment onGoingFragment;
    private EventChildFragment othersFragment;

    /**
     * Pager index of the "others" tab; it matches the second addFrag call.
     */
    private final int OTHERS_TAB = 1;

    /**
     * These lists are owned here and handed to the children on every load. A successful load
     * clears and refills them; a failure leaves them unchanged.
     */
    private ArrayList<BiibEvent> onGoingEvents = new ArrayList<>();
    private ArrayList<BiibEvent> otherEvents = new ArrayList<>();



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TabLayout tabLayout = (TabLayout)view.findViewById(R.id.tabLayout);
        mViewPager = (ViewPager)view.findViewById(R.id.viewPager);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager(), 1);
        mViewPager.setAdapter(adapter);


        // The keys must match those in onSaveInstanceState. Restored instances are reused and new
        // ones are made only when nothing was saved.
        if (savedInstanceState != null) {
            onGoingFragment = (EventChildFragment) getChildFragmentManager().getFragment(savedInstanceState, "onGoingFragment");
            othersFragment = (EventChildFragment) getChildFragmentManager().getFragment(savedInstanceState, "othersFragment");
        }
        if (onGoingFragment == null)
            onGoingFragment = new EventChildFragment();
        if (othersFragment == null)
            othersFragment = new EventChildFragment();

        // The order of these calls fixes the tab positions: ongoing at 0, others at 1, which is
        // OTHERS_TAB.
        adapter.addFrag(onGoingFragment, getString(R.string.event_list_ongoing));
        adapter.addFrag(othersFragment, getString(R.string.event_list_upcoming_past));
        adapter.notifyDataSetChanged();
        tabLayout.setupWithViewPager(mViewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Events are fetched every time the view is created, including after recreation.
        getEvents();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putFragment only accepts fragments attached to this manager, so fragments that are not
        // added are skipped, and restore then creates new ones.
        if (onGoingFragment != null && onGoingFragment.isAdded())
            getChildFragmentManager().putFragment(outState, "onGoingFragment", onGoingFragment);
        if (othersFragment != null && othersFragment.isAdded())
            getChildFragmentManager().putFragment(outState, "othersFragment", othersFragment);
    }

    @Override
    public void onRefresh() {
        getEvents();
    }


    protected void getEvents() {
        // Checked here because getContext is null when the fragment is detached. It is checked
        // again in each callback because the response can arrive after the fragment has left.
        if (isAdded()) {
            ApiProvider.getSharedInstance().getEvents(getContext(), false, new ApiProvider.APICompletionEventList() {
                @Override
                public void onSuccess(EventList eventList) {
                    if (isAdded()) {
                        // Clearing first keeps a reload from adding the same events twice.
                        onGoingEvents.clear();
                        otherEvents.clear();
                        if (eventList.getEvents() != null)
                            sortEvents(eventList.getEvents());

                        // Any joined running event keeps the pager where it is. For example, two
                        // running events with none joined switch the view to the others tab.
                        Boolean hasEventJoined = false;
                        for (BiibEvent event : onGoingEvents) {
                            if (event.attributes.joined) {
                                hasEventJoined = true;
                                break;
                            }
                        }

                        // The boolean tells each child whether the load succeeded: true here,
                        // false in onFailure.
                        onGoingFragment.finishLoading(onGoingEvents, true);
                        othersFragment.finishLoading(otherEvents, true);

                        if (!hasEventJoined)
                            mViewPager.setCurrentItem(OTHERS_TAB);
                    }
                }

                @Override
                public void onFailure(Boolean inProgress, Integer statusCode, String errorMessage) {
                    if (isAdded()) {
                        // On failure the children get the lists from the last success, so
                        // previously loaded events stay visible.
                        onGoingFragment.finishLoading(onGoingEvents, false);
                        othersFragment.finishLoading(otherEvents, false);
                    }
                }
            });
        }
    }


    /**
     * An event is ongoing when it started before now and ends after now. Every other event
     * goes to otherEvents.
     */
    private void sortEvents(ArrayList<BiibEvent> otherEventsTemp) {

        for (BiibEvent event : otherEventsTemp) {
            if (isOngoingEvent(event))
                onGoingEvents.add(event);
            else
                otherEvents.add(event);
        }


        // The order is: running events, then upcoming, then the rest; joined before not joined
        // within each group. Running and upcoming events go by earliest start, the rest by latest
        // start. For example, past events starting on the 1st and the 3rd, neither joined, come
        // out as the 3rd first.
        Comparator<BiibEvent> comparator = new Comparator<BiibEvent>() {
            @Override
            public int compare(BiibEvent event1, BiibEvent event2) {
                int groupComparison = eventGroup(event1) - eventGroup(event2);
                if (groupComparison != 0)
                    return groupComparison;

                // both are upcoming event or ongoing event
                if ((isUpcomingEvent(event1) && isUpcomingEvent(event2)) || (isOngoingEvent(event1) && isOngoingEvent(event2))) {
                    int comparison = compareMyEvent(event1, event2);
                    if (comparison == 0) {
                        if (Utilities.jodaParseDate(event1.attributes.start_at).compareTo(Utilities.jodaParseDate(event2.attributes.start_at)) == 0)
                            return Utilities.jodaParseDate(event1.attributes.start_at).compareTo(Utilities.jodaParseDate(event2.attributes.start_at));
                        else
                            return Utilities.jodaParseDate(event1.attributes.start_at).compareTo(Utilities.jodaParseDate(event2.attributes.start_at));
                    } else {
                        return comparison;
                    }
                } else { // both are past events
                    int comparison = compareMyEvent(event1, event2);
                    if (comparison == 0) {
                        if (Utilities.jodaParseDate(event2.attributes.start_at).compareTo(Utilities.jodaParseDate(event1.attributes.start_at)) == 0)
                            return Utilities.jodaParseDate(event2.attributes.start_at).compareTo(Utilities.jodaParseDate(event1.attributes.start_at));
                        else
                            return Utilities.jodaParseDate(event2.attributes.start_at).compareTo(Utilities.jodaParseDate(event1.attributes.start_at));
                    } else {
                        return comparison;
                    }

                }


            }
        };

        // Collections.sort is stable, so events equal in group, joined state and start keep the
        // order the API gave.
        Collections.sort(onGoingEvents, comparator);
        Collections.sort(otherEvents, comparator);
    }


    /**
     * Group 2 is anything neither running nor upcoming. Because both time checks are strict, it
     * also holds an event whose start equals the current instant.
     */
    private int eventGroup(BiibEvent event) {
        if (isOngoingEvent(event))
            return 0;
        if (isUpcomingEvent(event))
            return 1;
        return 2;
    }


    /**
     * Returns -1 when only event1 is joined, so joined events sort first; it returns 0 when both
     * or neither are joined.
     */
    private int compareMyEvent(BiibEvent event1, BiibEvent event2) {
        if (isMyEvent(event1) && !isMyEvent(event2))
            return -1;
        if (isMyEvent(event2) && !isMyEvent(event1))
            return 1;
        return 0;
    }


    /**
     * True only when both created_at and end_at lie before now.
     */
    private boolean isPastEvent(BiibEvent event) {
        DateTime createdTime = Utilities.jodaParseDate(event.attributes.created_at);
        DateTime endTime = Utilities.jodaParseDate(event.attributes.end_at);

        return createdTime.isBeforeNow() && endTime.isBeforeNow();
    }


    /**
     * An event is upcoming while its start_at lies after now.
     */
    private boolean isUpcomingEvent(BiibEvent event)
    {
        // isAfterNow is strict, so a start exactly at now is not upcoming.
        DateTime startTime = Utilities.jodaParseDate(event.attributes.start_at);
        return startTime.isAfterNow();
    }


    /**
     * Strict on both ends: the event must have started before now and must end after now.
     */
    private boolean isOngoingEvent(BiibEvent event)
    {
        DateTime startTime = Utilities.jodaParseDate(event.attributes.start_at);
        DateTime endTime = Utilities.jodaParseDate(event.attributes.end_at);

        return startTime.isBeforeNow() && endTime.isAfterNow();
    }


    private boolean isMyEvent(BiibEvent event)
    {
        // Joined events count as the user's own for ordering and for the tab choice.
        return event.attributes.joined;
    }
}
