/*
 * Opens MainActivity as a signed-in user, switches to the news tab and checks RssFragment's list
 * of three entries from TestServer. The tests check the row texts, that a tapped row opens in
 * HTMLActivity's WebView, that pull-to-refresh reloads the list without adding rows, and that an
 * unreachable server leads to an error dialog and the empty-state text. The h2000dp qualifier
 * gives a screen tall enough for all three rows to be laid out, so getChildCount() can count them.
 */
package com.solvelio.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solvelio.android.R;
import com.solvelio.android.TestServer;
import com.solvelio.android.events.SignedInUser;
import com.solvelio.android.ui.main.activity.MainActivity;
import com.solvelio.android.ui.settings.HTMLActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The news tab: RssFragment lists GET me/rss/entries from the stand-in server's data file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RssFragmentTest {
    private MainActivity main;

    @Before
    public void openNewsTab() {
        // Runs before the activity is built, so MainActivity starts with a signed-in user.
        SignedInUser.create("Mia", "Stone");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rssBtn).performClick();
        // list() is null until the fragment's view is attached, so it is checked first; the wait
        // ends only once all 3 rows are laid out.
        SignedInUser.waitFor(() -> list() != null && list().getChildCount() == 3);
    }

    private RecyclerView list() {
        return main.findViewById(R.id.rcv_rss_container);
    }

    @Test
    public void listsEntriesAndOpensOneInTheWebView() {
        View row = list().getChildAt(0);
        assertEquals("Five tips for your first 10K", ((TextView) row.findViewById(R.id.tv_rssEntry_title)).getText().toString());
        assertEquals("Pace yourself, hydrate, and keep something for the last kilometre.",
                ((TextView) row.findViewById(R.id.tv_rssEntry_description)).getText().toString());
        // The third entry is looked up by its text anywhere in the list rather than by row index.
        assertNotNull(SignedInUser.findText(list(), "Stretching after a run"));

        // Tapping the second row; Robolectric only records the started intent, so HTMLActivity is
        // built from that intent by hand.
        list().getChildAt(1).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        HTMLActivity page = Robolectric.buildActivity(HTMLActivity.class, next).setup().get();
        assertEquals("Why easy runs matter", page.toolbarTitle.getText().toString());
        WebView webView = page.findViewById(R.id.webView);
        // "/news/2" and the title confirm that the tapped row's own entry was opened, not the
        // first one.
        assertEquals(TestServer.url() + "/news/2", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloadsTheEntriesOnce() {
        SwipeRefreshLayout layout = main.findViewById(R.id.srl_rss_container);
        SignedInUser.pullToRefresh(layout);
        // The wait ends when the refresh spinner stops, which marks the end of the reload.
        SignedInUser.waitFor(() -> !layout.isRefreshing());
        // Still 3 after the reload: the entries replace the old ones instead of being appended.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.tv_rss_empty_title).getVisibility());
    }

    @Test
    public void withTheServerDownTheConnectionErrorShows() {
        SwipeRefreshLayout layout = main.findViewById(R.id.srl_rss_container);
        // The server is down only while the lambda runs, so the refresh and its failure both
        // happen inside it.
        SignedInUser.withServerDown(() -> {
            SignedInUser.pullToRefresh(layout);
            SignedInUser.waitFor(() -> !layout.isRefreshing());
        });
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        TextView message = alert.findViewById(android.R.id.message);
        // The actual message is passed as the assertion's failure text, so a wrong message shows
        // up in the test report.
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("Failed to connect"));
        // After the failed reload, the adapter holds no items and the empty-state title is shown
        // in place of the list.
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_rss_empty_title).getVisibility());
    }
}
