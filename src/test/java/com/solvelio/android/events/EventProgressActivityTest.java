/*
 * Opens EventProgressActivity for events kept in the test server's data file, as a user signed in
 * before each test. Each test waits until one chosen view shows its expected text, because the
 * screen fills in only after the server answers. It then checks the derived values beside it.
 * runInto posts a finished run into an event through the same ApiProvider calls, in the same
 * order, so a test can see the progress it causes. The h2000dp qualifier gives the screen a height
 * of 2000dp.
 */
package com.solvelio.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvelio.android.R;
import com.solvelio.android.model.Activities;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.event.activity.EventProgressActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/** EventProgressActivity over the stand-in server: membership, team and challenges of the data file's events. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EventProgressActivityTest {
    /**
     * The signed-in user's activity, used as the context for every ApiProvider call made by
     * runInto.
     */
    private Activity host;

    @Before
    public void signIn() {
        host = SignedInUser.create("Mia", "Stone");
    }

    /**
     * The membership type and event id go into the screen's intent. viewId and shown name the
     * value whose appearance marks the data as loaded.
     */
    private EventProgressActivity open(String membershipType, int eventId, int viewId, String shown) {
        EventProgressActivity screen = Robolectric.buildActivity(EventProgressActivity.class,
                EventProgressActivity.newIntent(host, membershipType, eventId)).setup().get();
        // Blocks the test until that view shows the expected text, so the assertions that follow
        // read loaded values.
        SignedInUser.waitFor(() -> shown.equals(text(screen, viewId)));
        return screen;
    }

    /** The screen's own views: the pager's circle pages have views with the same ids. */
    private static String text(Activity screen, int id) {
        // A match inside progressValues wins, which avoids the pager pages' views that share the
        // same ids. Ids that exist only elsewhere, such as the team name, fall back to a search of
        // the whole screen.
        View progressValues = screen.findViewById(R.id.progressValues);
        TextView view = progressValues.findViewById(id);
        return (view != null ? view : (TextView) screen.findViewById(id)).getText().toString();
    }

    /** A 12.5 km run put into the event, through the calls RunDetailsActivity makes. */
    private void runInto(int eventId) {
        // One-element arrays let the anonymous callbacks report back to this method.
        int[] runId = {0};
        boolean[] done = new boolean[2];
        // The run starts two hours ago and ends 70 minutes later, which matches the "01:10:00"
        // duration sent with the metric.
        Instant start = Instant.now().minus(2, ChronoUnit.HOURS);
        ApiProvider.getSharedInstance().addActivity(host, false, null, "", start.toString(),
                start.plus(70, ChronoUnit.MINUTES).toString(), "", "run-" + eventId, false, "basic_run",
                new ApiProvider.APICompletionActivities() {
                    @Override
                    public void onSuccess(Activities activities) {
                        // The new activity's id is stored here; while it is still 0, the server
                        // has not answered.
                        runId[0] = activities.activitySummaryData.id;
                    }

                    @Override
                    public void onFailure(Boolean failure, Integer statusCode, String message) {
                        throw new AssertionError(statusCode + " " + message);
                    }
                });
        SignedInUser.waitFor(() -> runId[0] != 0);
        // The metric needs the id returned by addActivity, so it can only be sent after the wait
        // above. 12.5 is the distance the solo test expects to find.
        ApiProvider.getSharedInstance().addActivityMetric(host, false, String.valueOf(runId[0]), "01:10:00", 12.5f,
                800, 5.6f, "run-" + eventId, SignedInUser.completion(done, 0));
        SignedInUser.waitFor(() -> done[0]);
        // The achievement links the run to the event and is sent last. Without it, the run's
        // distance is not counted in the event.
        ApiProvider.getSharedInstance().addEventAchievement(host, false, String.valueOf(runId[0]),
                String.valueOf(eventId), SignedInUser.completion(done, 1));
        SignedInUser.waitFor(() -> done[1]);
    }

    @Test
    public void soloEventShowsTheMembersDistanceAgainstTheGoal() {
        runInto(1);
        // The solo event's goal is 50.00 km: the 12.50 km posted by runInto leaves 37.50 km to go.
        EventProgressActivity screen = open("solo", 1, R.id.valueTV, "37.50KM");
        assertEquals("City 50K Month", screen.toolbarTitle.getText().toString());
        // The signed-in user's full name, as given in setUp.
        assertEquals("Mia Stone", text(screen, R.id.usernameTV));
        assertEquals("Distance to go", text(screen, R.id.valueTitleTV));
        assertEquals("12.50KM", text(screen, R.id.valueRightTV));
        // A solo membership hides the team block.
        assertEquals(View.GONE, screen.findViewById(R.id.teamLayout).getVisibility());
    }

    @Test
    public void stepEventShowsStepsToGo() {
        // No run is posted into this event, so the whole 300,000-step goal remains and 0 steps are
        // shown as done.
        EventProgressActivity screen = open("solo", 2, R.id.valueTV, "300,000");
        assertEquals("Steps to go", text(screen, R.id.valueTitleTV));
        assertEquals("0", text(screen, R.id.valueRightTV));
    }

    @Test
    public void teamEventShowsTheTeamItsRankAndMembers() {
        EventProgressActivity screen = open("team", 3, R.id.teamNameTV, "Early Birds");
        // The rank shows the team's place out of the event's teams, here second of two.
        assertEquals("2/2", text(screen, R.id.rankTV));
        assertEquals("27.50KM", text(screen, R.id.teamRightDetailTV));
        assertEquals("66.67KM", text(screen, R.id.valueTV));
        // The member carousel opens centred on the signed-in user.
        SignedInUser.waitFor(() -> "Mia Stone".equals(text(screen, R.id.memberNameTV)));
        // The user has posted nothing in this test, so the member's own progress reads 00.00.
        assertEquals("00.00", text(screen, R.id.memberProgressTV));
        RecyclerView members = screen.findViewById(R.id.teamRecyclerView);
        // The carousel holds the team's three members.
        assertEquals(3, members.getAdapter().getItemCount());
    }

    @Test
    public void consistencyEventShowsTheChallengesAndTheTeamsSuccessRate() {
        EventProgressActivity screen = open("team", 4, R.id.teamNameTV, "Steady Pacers");
        // A consistency event shows the challenge container in place of the normal progress block.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.eventChallengeContainer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.normalEventContainer).getVisibility());
        assertEquals("1/2", text(screen, R.id.rankTV));
        // The team's figure is shown as a success percentage with a "Success" label, not as a
        // distance.
        assertEquals("50.0 %", text(screen, R.id.teamRightDetailTV));
        assertEquals("Success", text(screen, R.id.teamRightDetailLbl));
        SignedInUser.waitFor(() -> "Mia Stone".equals(text(screen, R.id.memberNameTV)));
        // The member has completed 0 of the 2 challenges.
        assertEquals("0/2", text(screen, R.id.memberProgressTV));

        // Waits for the challenge list's own data, which can arrive after the team's.
        SignedInUser.waitFor(() -> "Week 3: 5 km".equals(text(screen, R.id.challengeDescTV)));
        RecyclerView challenges = screen.findViewById(R.id.challengesRecyclerView);
        assertEquals(4, challenges.getAdapter().getItemCount());
        // The user has run nothing, so the 5 km challenge still shows its full 5.00 km to go.
        assertNotNull(SignedInUser.findText(challenges, "5.00 km to go"));
        assertNotNull(SignedInUser.findText(challenges, "0.00 / 5.00 km"));
    }
}
