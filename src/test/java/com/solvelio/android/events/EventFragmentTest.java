/*
 * Drives the events tab of MainActivity under Robolectric and checks its two pager pages: row
 * order, which screen a tapped row opens and with what extras, the detail screen built from that
 * intent, and the lists surviving a failed refresh. Every test starts from openEventsTab, and the
 * helpers page, list, title and tap then reach into the pager's fragments by index. Started
 * screens are read from the shadow's queue of started intents and are built by hand only where the
 * test goes on into them.
 */
package com.solvelio.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.solvelio.android.R;
import com.solvelio.android.TestServer;
import com.solvelio.android.adapter.ViewPagerAdapter;
import com.solvelio.android.ui.event.activity.EventDetailActivity;
import com.solvelio.android.ui.event.activity.EventProgressActivity;
import com.solvelio.android.ui.main.activity.MainActivity;
import com.solvelio.android.ui.main.fragment.EventChildFragment;
import com.solvelio.android.ui.settings.HTMLActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The events tab: EventFragment's two EventChildFragment pages over GET me/events of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EventFragmentTest {
    /**
     * Set up again before each test, so no state carries over between tests.
     */
    private MainActivity main;

    @Before
    public void openEventsTab() {
        SignedInUser.create("Mia", "Stone");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.eventBtn).performClick();
        // The condition calls page(0) first and stops there while it is null, so list(0) is never
        // reached before the pager exists; the counts 4 and 2 are the rows each page must show
        // before a test may read them.
        SignedInUser.waitFor(() -> page(0) != null && list(0).getChildCount() == 4 && list(1).getChildCount() == 2);
    }

    /**
     * Returns null while MainActivity has no viewPager yet, which lets the waiting condition in
     * openEventsTab poll safely.
     */
    private EventChildFragment page(int index) {
        ViewPager pager = main.findViewById(R.id.viewPager);
        return pager == null ? null : (EventChildFragment) ((ViewPagerAdapter) pager.getAdapter()).getItem(index);
    }

    /**
     * Index 0 is the first page and 1 the other; requireView means the fragment's view must
     * already exist.
     */
    private RecyclerView list(int index) {
        return page(index).requireView().findViewById(R.id.recyclerView);
    }

    /**
     * Reads the title of the row at that position among the RecyclerView's laid-out children, so
     * the row must be on screen; the h2000dp qualifier gives a screen tall enough for every row.
     */
    private String title(int index, int row) {
        return ((TextView) list(index).getChildAt(row).findViewById(R.id.eventTitleTV)).getText().toString();
    }

    private Intent tap(int index, String title) {
        // The clickable row sits two levels above the matched title text.
        View row = (View) SignedInUser.findText(list(index), title).getParent().getParent();
        row.performClick();
        // The fragment starts screens through its host, so the intent is taken from MainActivity's
        // shadow.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void listsOngoingAndOtherEventsAndOpensEachByItsState() {
        // Joined events by start; the one that starts next month heads the other tab, before the past one.
        assertEquals("Weekly Consistency", title(0, 0));
        assertEquals("City 50K Month", title(0, 1));
        assertEquals("Spring Half Marathon", title(1, 0));
        assertEquals("Winter 10K", title(1, 1));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());

        // A row on the first page opens progress, here for event 3 as a team member.
        Intent progress = tap(0, "Team Relay 200K");
        assertEquals(EventProgressActivity.class.getName(), progress.getComponent().getClassName());
        assertEquals("team", progress.getStringExtra(EventProgressActivity.MEMBERSHIP_TYPE));
        assertEquals(3, progress.getIntExtra("event_id", -1));

        // A row on the other page opens the detail screen instead.
        Intent detail = tap(1, "Spring Half Marathon");
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        EventDetailActivity screen = Robolectric.buildActivity(EventDetailActivity.class, detail).setup().get();
        assertEquals("Spring Half Marathon", ((TextView) screen.findViewById(R.id.eventTitleTV)).getText().toString());
        assertEquals("25 USD", ((TextView) screen.findViewById(R.id.feeTV)).getText().toString());
        assertEquals("Medal and shirt", ((TextView) screen.findViewById(R.id.rewardTV)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.countdownLayout).getVisibility());

        screen.findViewById(R.id.signUpBtn).performClick();
        Intent signUp = shadowOf(screen).getNextStartedActivity();
        assertEquals(HTMLActivity.class.getName(), signUp.getComponent().getClassName());
        // The key matches HTMLActivity's EXTRA_URL; the address carries the event id 5.
        assertEquals(TestServer.url() + "/events/5/register", signUp.getStringExtra("extra_html_url"));
    }

    @Test
    public void refreshWithTheServerDownKeepsTheListAndShowsTheError() {
        SwipeRefreshLayout layout = page(0).requireView().findViewById(R.id.swipeRefreshLayout);
        SignedInUser.withServerDown(() -> {
            SignedInUser.pullToRefresh(layout);
            SignedInUser.waitFor(() -> !layout.isRefreshing());
        });
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Failed to connect"));
        // Still four rows after the failed refresh, the same count as before it.
        assertEquals(4, list(0).getChildCount());
        assertNotNull(SignedInUser.findText(list(1), "Winter 10K"));
    }
}
