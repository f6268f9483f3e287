/*
 * Shows the signed-in user's progress in one event, with a three-page indicator pager and, for
 * team memberships, a snapping member carousel. onCreate takes an event from a sticky bus event or
 * an "event_id" extra and calls getEvent. On success, renderEventDetails fills the header and
 * parses the dates. Consistency events then load challenge sessions, and all events go through
 * initEventTeam, which fetches the team first when membershipType is TEAM and then calls init.
 * init resolves currentUser and builds the pager and labels. The shared fields event, endAt,
 * currentUser and eventTeam must be set in that order before init reads them.
 */
package com.solvelio.android.ui.event.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dant.centersnapreyclerview.SnappingRecyclerView;
import com.solvelio.android.R;
import com.solvelio.android.adapter.TeamAdapter;
import com.solvelio.android.event.BiibEventDetailsEvent;
import com.solvelio.android.event.ShareEvent;
import com.solvelio.android.helper.ItemClickSupport;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.BiibEvent;
import com.solvelio.android.model.BiibEventWrapper;
import com.solvelio.android.model.EventChallengeSessionList;
import com.solvelio.android.model.EventMembership;
import com.solvelio.android.model.EventMembershipAttributes;
import com.solvelio.android.model.EventTeam;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.model.SessionManager;
import com.solvelio.android.model.Share;
import com.solvelio.android.model.UserEventMembership;
import com.solvelio.android.model.UserEventProgress;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.event.fragment.CircleIndicatorFragment;
import com.solvelio.android.ui.event.fragment.EventChallengeFragment;
import com.solvelio.android.ui.share.ShareActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Acts as the click listener for the pager arrows, member arrows, toolbar share button and warning
 * message. It is also the carousel's listener, so onPositionChange keeps the shown member in step
 * with the snapped item.
 */
public class EventProgressActivity extends BaseActivity implements View.OnClickListener, SnappingRecyclerView.SnappingRecyclerViewListener {

    private static final boolean EBIB_FEATURE = false;

    /**
     * Intent extra key read in onCreate; membershipType values are compared only against TEAM, so
     * any other value, including null, takes the non-team path in init and initEventTeam.
     */
    public static final String MEMBERSHIP_TYPE = "membershipType";
    public static final String SOLO = "solo";
    public static final String TEAM = "team";

    TextView usernameTV, pagerTitleTV,
            valueTV, valueTitleTV, teamNameTV,
            valueRightTV, valueTitleRightTV,
            rankTV,
            teamRightDetailTV,
            teamRightDetailLbl;
    View teamLayoutTitle;
    View teamLayout;
    ImageView bannerIV;
    ViewPager circleIndicatorPager;
    InProgressPagerAdapter adapter;
    /**
     * First read from the intent extra, then replaced in getEvent's success callback by the
     * event's own membership_type, so the server value decides the branch init takes.
     */
    String membershipType;
    /**
     * Response of getEvent; the solo branch of init searches its memberships for the signed-in
     * user.
     */
    BiibEventWrapper eventProgress;

    ImageView leftIV, rightIV;
    ImageView memberLeftIV, memberRightIV;

    BiibEvent event;
    EventTeam eventTeam;
    LinearLayout memberLayout;
    SnappingRecyclerView teamRecyclerView;
    TeamAdapter teamAdapter;

    /**
     * The signed-in user's progress: found in the team list, or built from a membership in the
     * solo branch. It stays null when no match is found, and every value label then keeps its
     * previous text; it is also written to and read from the saved-state Bundle.
     */
    UserEventProgress currentUser = null;
    /**
     * Starts empty, so the initial setMemberDetails call in init is skipped unless the team branch
     * replaces this with eventTeam.users.
     */
    ArrayList<UserEventProgress> teamMember = new ArrayList<>();

    /**
     * Set by renderEventDetails; endAt must be parsed before any page change, because
     * onPageSelected counts days up to it.
     */
    DateTime startAt;
    DateTime endAt;

    /**
     * Mirrors the pager's selected page so the left and right arrows know where to move; updated
     * only in onPageSelected.
     */
    int currentViewPagerPosition = 0;
    /**
     * Index of the snapped carousel item, updated in onPositionChange and read by the member arrow
     * clicks.
     */
    int currentMemberPosition = 0;

    /**
     * Banner image captured when the share button is tapped and written to a file for the share
     * screen.
     */
    Bitmap bannerBitmap;

    TextView memberNameTV, memberProgressTV, progressValueUnitTV, eventMessageTV;

    RelativeLayout normalEventContainer;
    FrameLayout eventChallengeContainer;
    View progressDivider;
    LinearLayout progressValues;

    /**
     * Builds the launch intent; onCreate uses eventId only when no sticky BiibEventDetailsEvent is
     * waiting, and a missing extra reads as -1, which loads nothing.
     */
    public static Intent newIntent(Context context, String membershipType, int eventId) {
        Intent intent = new Intent(context, EventProgressActivity.class);
        intent.putExtra(MEMBERSHIP_TYPE, membershipType);
        intent.putExtra("event_id", eventId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_progress);

        toolbarBtnRightText.setText(getString(R.string.all_toolbar_share_save).toUpperCase());

        initBackButton();

        // Removing the sticky event consumes it so a later launch does not pick up the same event;
        // the result is null when none was posted.
        BiibEventDetailsEvent biibEventDetailsEvent = EventBus.getDefault().removeStickyEvent(BiibEventDetailsEvent.class);
        if (biibEventDetailsEvent != null)
            this.event = biibEventDetailsEvent.getEvent();

        membershipType = getIntent().getExtras().getString(MEMBERSHIP_TYPE);

        teamLayoutTitle = findViewById(R.id.teamLayoutTitle);
        teamLayout = findViewById(R.id.teamLayout);
        bannerIV = findViewById(R.id.bannerIV);
        eventMessageTV = findViewById(R.id.tv_eventprogress_message);
        leftIV = findViewById(R.id.leftIV);
        rightIV = findViewById(R.id.rightIV);
        usernameTV = findViewById(R.id.usernameTV);
        pagerTitleTV = findViewById(R.id.pagerTitleTV);
        valueTV = findViewById(R.id.valueTV);
        valueTitleTV = findViewById(R.id.valueTitleTV);
        valueRightTV = findViewById(R.id.valueRightTV);
        valueTitleRightTV = findViewById(R.id.valueTitleRightTV);
        teamNameTV = findViewById(R.id.teamNameTV);
        rankTV = findViewById(R.id.rankTV);
        teamRightDetailTV = findViewById(R.id.teamRightDetailTV);
        teamRightDetailLbl = findViewById(R.id.teamRightDetailLbl);
        memberNameTV = findViewById(R.id.memberNameTV);
        memberProgressTV = findViewById(R.id.memberProgressTV);
        progressValueUnitTV = findViewById(R.id.progressValueUnitTV);
        teamRecyclerView = findViewById(R.id.teamRecyclerView);
        circleIndicatorPager = findViewById(R.id.circleIndicatorViewPager);
        memberLayout = findViewById(R.id.memberLayout);
        memberLeftIV = findViewById(R.id.memberLeftIV);
        memberRightIV = findViewById(R.id.memberRightIV);

        normalEventContainer = findViewById(R.id.normalEventContainer);
        eventChallengeContainer = findViewById(R.id.eventChallengeContainer);
        progressDivider = findViewById(R.id.progressDivider);
        progressValues = findViewById(R.id.progressValues);

        // The header name is always the signed-in user's own, whichever team member the carousel
        // shows.
        Profile profile = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext());
        String name = profile.profileData.attributes.firstName + " " + profile.profileData.attributes.lastName;
        usernameTV.setText(name);

        // Both pager and carousel start at index 0, so only the right-hand arrows begin visible.
        leftIV.setVisibility(View.GONE);
        leftIV.setOnClickListener(this);
        rightIV.setOnClickListener(this);
        memberLeftIV.setVisibility(View.GONE);
        memberLeftIV.setOnClickListener(this);
        memberRightIV.setOnClickListener(this);
        toolbarBtnRightText.setOnClickListener(this);

        // Both paths refetch the event through getEvent; the sticky event supplies only its id. If
        // there is neither a sticky event with a membership type nor a valid extra, no request is
        // made and the screen keeps only the user's name.
        if (this.event != null && this.membershipType != null) {

            getEvent(this.event.id);

        } else {

            int eventId = getIntent().getIntExtra("event_id", -1);

            if (eventId != -1) {

                getEvent(eventId);

            }

        }

    }

    /**
     * Requires event to be set; it must run before init, because the page-change handlers compute
     * days remaining from endAt parsed here.
     */
    private void renderEventDetails() {

        toolbarTitle.setText(event.attributes.title);

        Picasso.with(this).load(event.attributes.banner_url).into(bannerIV);

        // Only a description containing that exact, case-sensitive phrase shows the warning
        // message; a null description skips the check.
        if (event.attributes.description != null &&
                event.attributes.description.contains("Morning vs Night")) {
            setEventMessage();
        }

        startAt = Utilities.jodaParseDate(event.attributes.start_at);
        endAt = Utilities.jodaParseDate(event.attributes.end_at);

    }

    /**
     * The message view becomes clickable here, and onClick matches its id to open a web page.
     */
    private void setEventMessage() {

        eventMessageTV.setVisibility(View.VISIBLE);
        eventMessageTV.setText(getString(R.string.event_progress_warning));
        eventMessageTV.setOnClickListener(this);
    }

    private void loadEbib() {

        ApiProvider.getSharedInstance().getEventMembership(this, true,
                event.id, new ApiProvider.APICompletionEventMembership() {
                    @Override
                    public void onSuccess(UserEventMembership membership) {

                        final EventMembershipAttributes attributes = membership.activitySummaryData.getAttributes();

                        if (attributes != null && attributes.ebib_small_url != null && !"".equals(attributes.ebib_small_url)) {

                            if (attributes.ebib_url != null && !"".equals(attributes.ebib_url)) {

                                Picasso.with(EventProgressActivity.this).load(attributes.ebib_small_url).into(bannerIV, new Callback() {
                                    @Override
                                    public void onSuccess() {

                                        Picasso.with(EventProgressActivity.this).load(attributes.ebib_url)
                                                .placeholder(bannerIV.getDrawable()).into(bannerIV);

                                        toolbarBtnRightText.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onError() {

                                        Picasso.with(EventProgressActivity.this).load(event.attributes.banner_url).into(bannerIV);

                                    }
                                });

                            }

                        }

                    }

                    @Override
                    public void onFailure(Boolean isError, Integer errorCode, String errorMsg) {

                    }
                });

    }

    /**
     * Requires event to be set and, when membershipType is TEAM, eventTeam as well. The team
     * branch resolves currentUser from the team list and also sets up the team rank and the member
     * carousel; the solo branch hides the team section and builds currentUser from the event's
     * memberships.
     */
    private void init() {

        if (TEAM.equals(membershipType)) {

            memberLeftIV.setVisibility(View.VISIBLE);
            memberRightIV.setVisibility(View.VISIBLE);

            // Matches the session user's id against each team member; if none matches, currentUser
            // keeps its earlier value, which starts as null.
            for (UserEventProgress member : eventTeam.users) {

                if (member.id == SessionManager.getSharedInstance().currentSession.data.id) {

                    currentUser = member;
                    break;

                }

            }

            // Shares the team list with setMemberDetails, getAdapterPositionOfCurrentUser and,
            // through eventTeam.users, the carousel adapter.
            teamMember = eventTeam.users;

            // Distance titles are the default; they switch to step titles only when currentUser
            // was found and the event type is StepEvent, compared ignoring case.
            String valueTitle = getString(R.string.text_distance_to_go);
            String valueRightTitle = getString(R.string.text_distance_completed);

            if (currentUser != null) {

                if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

                    long stepsToGo = 0;
                    long stepsCompleted = 0;
                    if (currentUser.progress != null) {
                        // Negative remaining steps are shown as zero, e.g. -250 displays "0",
                        // while completed steps are shown as stored.
                        stepsToGo = (currentUser.progress.to_complete_steps >=0 ) ? currentUser.progress.to_complete_steps : 0;
                        stepsCompleted = currentUser.progress.completed_steps;
                    }

                    String formattedDistanceToGo = Utilities.formatWithThousandsSeparator(stepsToGo);
                    String formattedDistanceCompleted = Utilities.formatWithThousandsSeparator(stepsCompleted);

                    valueTV.setText(formattedDistanceToGo);
                    valueRightTV.setText(formattedDistanceCompleted);

                    valueTitle = getString(R.string.text_steps_to_go);
                    valueRightTitle = getString(R.string.text_steps_completed);

                } else {

                    float distanceToGo = 0;
                    float distanceCompleted = 0;
                    if (currentUser.progress != null) {
                        distanceToGo = currentUser.progress.to_complete_distance;
                        distanceCompleted = currentUser.progress.completed_distance;
                    }

                    // The converted number and the unit suffix are joined with no space between
                    // them; a null progress shows the converted value of 0.
                    String formattedDistanceToGo = Utilities.distanceUnitConversion(this, distanceToGo, false, false)
                            + Utilities.getDistanceUnit(this, true);

                    String formattedDistanceCompleted = Utilities.distanceUnitConversion(this, distanceCompleted, false, false)
                            + Utilities.getDistanceUnit(this, true);

                    valueTV.setText(formattedDistanceToGo);
                    valueRightTV.setText(formattedDistanceCompleted);

                }

            }

            // The adapter is created only after currentUser is resolved, because each page
            // fragment receives currentUser when getItem builds it.
            adapter = new InProgressPagerAdapter(getSupportFragmentManager());
            // A limit of 3 with three pages keeps every page's fragment alive, so paging back and
            // forth does not rebuild them.
            circleIndicatorPager.setOffscreenPageLimit(3);
            circleIndicatorPager.setAdapter(adapter);
            pagerTitleTV.setText(getString(R.string.text_time_remaining));
            valueTitleTV.setText(valueTitle);
            valueTitleRightTV.setText(valueRightTitle);

            // Each page puts a different quantity in the title and moves the other two into the
            // value pair. Page 0 shows time remaining as the title, with to-go on the left and
            // completed on the right. Page 1 shows to-go as the title, with time remaining on the
            // left and completed on the right. Page 2 shows completed as the title, with to-go on
            // the left and time remaining on the right.
            circleIndicatorPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    if (position == 0) {

                        pagerTitleTV.setText(getString(R.string.text_time_remaining));

                        if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

                            valueTitleTV.setText(getString(R.string.text_steps_to_go));
                            valueTitleRightTV.setText(getString(R.string.text_steps_completed));

                        } else {

                            valueTitleTV.setText(getString(R.string.text_distance_to_go));
                            valueTitleRightTV.setText(getString(R.string.text_distance_completed));

                        }

                        if (currentUser != null) {

                            if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

                                long stepsToGo = 0;
                                long stepsCompleted = 0;
                                if (currentUser.progress != null) {
                                    stepsToGo = (currentUser.progress.to_complete_steps >= 0) ? currentUser.progress.to_complete_steps : 0;
                                    stepsCompleted = currentUser.progress.completed_steps;
                                }

                                String formattedDistanceToGo = Utilities.formatWithThousandsSeparator(stepsToGo);
                                String formattedDistanceCompleted = Utilities.formatWithThousandsSeparator(stepsCompleted);

                                valueTV.setText(formattedDistanceToGo);
                                valueRightTV.setText(formattedDistanceCompleted);

                            } else {

                                float distanceToGo = 0;
                                float distanceCompleted = 0;
                                if (currentUser.progress != null) {
                                    distanceToGo = currentUser.progress.to_complete_distance;
                                    distanceCompleted = currentUser.progress.completed_distance;
                                }

                                String formattedDistanceToGo = Utilities.distanceUnitConversion(EventProgressActivity.this, distanceToGo, false, false)
                                        + Utilities.getDistanceUnit(EventProgressActivity.this, true);

                                String formattedDistanceCompleted = Utilities.distanceUnitConversion(EventProgressActivity.this, distanceCompleted, false, false)
                                        + Utilities.getDistanceUnit(EventProgressActivity.this, true);

                                valueTV.setText(formattedDistanceToGo);
                                valueRightTV.setText(formattedDistanceCompleted);

                            }

                        }
                    } else if (position == 1) {
                        if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

                            pagerTitleTV.setText(getString(R.string.text_steps_to_go));

                            valueTitleRightTV.setText(getString(R.string.text_steps_completed));

                        } else {

                            pagerTitleTV.setText(getString(R.string.text_distance_to_go));

                            valueTitleRightTV.setText(getString(R.string.text_distance_completed));

                        }

                        valueTitleTV.setText(getString(R.string.text_time_remaining));

                        // Joda counts whole days from now to endAt, dropping partial days. With 36
                        // hours left it gives 1 and shows "1 Day"; with 0 it shows "0 Day"; with 5
                        // it shows "5 Days"; after the end the count is negative and is shown as
                        // "0 Day".
                        int daysRemaining = Days.daysBetween(DateTime.now(), endAt).getDays();

                        if (daysRemaining <= 1) {

                            if (daysRemaining < 0) {

                                valueTV.setText("0 Day");

                            } else {

                                valueTV.setText(daysRemaining + " Day");

                            }

                        } else {

                            valueTV.setText(daysRemaining + " Days");

                        }

                        if (currentUser != null) {

                            if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

                                long stepsCompleted = 0;
                                if (currentUser.progress != null) {
                                    stepsCompleted = currentUser.progress.completed_steps;
                                }

                                String formattedDistanceCompleted = Utilities.formatWithThousandsSeparator(stepsCompleted);

                                valueRightTV.setText(formattedDistanceCompleted);

                            } else {

                                float distanceCompleted = 0;
                                if (currentUser.progress != null) {
                                    distanceCompleted = currentUser.progress.completed_distance;
                                }

                                String formattedDistanceCompleted = Utilities.distanceUnitConversion(EventProgressActivity.this, distanceCompleted, false, false)
                                        + Utilities.getDistanceUnit(EventProgressActivity.this, true);

                                valueRightTV.setText(formattedDistanceCompleted);

                            }

                        }
                    } else {

                        pagerTitleTV.setText(getString(R.string.text_completed));

                        valueTitleRightTV.setText(getString(R.string.text_time_remaining));

                        if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

                            valueTitleTV.setText(getString(R.string.text_steps_to_go));

                        } else {

                            valueTitleTV.setText(getString(R.string.text_distance_to_go));

                        }
                        if (currentUser != null) {

                            if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

                                long stepsToGo = 0;
                                if (currentUser.progress != null) {
                                    stepsToGo = (currentUser.progress.to_complete_steps >= 0) ? currentUser.progress.to_complete_steps : 0;
                                }

                                String formattedDistanceToGo = Utilities.formatWithThousandsSeparator(stepsToGo);

                                valueTV.setText(formattedDistanceToGo);

                            } else {

                                float distanceToGo = 0;
                                if (currentUser.progress != null) {
                                    distanceToGo = currentUser.progress.to_complete_distance;
                                }

                                String formattedDistanceToGo = Utilities.distanceUnitConversion(EventProgressActivity.this, distanceToGo, false, false)
                                        + Utilities.getDistanceUnit(EventProgressActivity.this, true);

                                valueTV.setText(formattedDistanceToGo);

                            }

                        }

                        int daysRemaining = Days.daysBetween(DateTime.now(), endAt).getDays();

                        if (daysRemaining <= 1) {

                            if (daysRemaining < 0) {

                                valueRightTV.setText("0 Day");

                            } else {

                                valueRightTV.setText(daysRemaining + " Day");

                            }

                        } else {

                            valueRightTV.setText(daysRemaining + " Days");

                        }
                    }

                    // The arrows hide at the ends: page 0 hides the left arrow and page 2, the
                    // last of three, hides the right one.
                    currentViewPagerPosition = position;

                    if (circleIndicatorPager.getAdapter() == null) {
                        leftIV.setVisibility(View.GONE);
                        rightIV.setVisibility(View.GONE);
                    } else if (currentViewPagerPosition == 0) {
                        leftIV.setVisibility(View.GONE);
                        rightIV.setVisibility(View.VISIBLE);
                    } else if (currentViewPagerPosition == circleIndicatorPager.getAdapter().getCount() - 1) {
                        leftIV.setVisibility(View.VISIBLE);
                        rightIV.setVisibility(View.GONE);
                    } else {
                        leftIV.setVisibility(View.VISIBLE);
                        rightIV.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            teamNameTV.setText(eventTeam.name);

            // Appends "/N", where N is the number of event teams, so rank 4 of 12 teams shows
            // "4/12"; if any link in the chain is null, the rank is shown alone.
            String denominator = (event.relationships == null || event.relationships.eventTeams == null ||
                    event.relationships.eventTeams.data == null) ? "" :
                    "/" + event.relationships.eventTeams.data.size();

            int rank;
            String teamRightDetail;

            // Consistency events rank by challengeRank and show successRate as a percentage with
            // one decimal, e.g. 0.857 becomes "85.7 %"; the default locale decides the decimal
            // separator.
            if ("ConsistencyEvent".equalsIgnoreCase(event.attributes.type)) {

                rank = eventTeam.challengeRank;

                teamRightDetailLbl.setText(R.string.event_progress_team_success);

                teamRightDetail = String.format(Locale.getDefault(), "%.1f", eventTeam.successRate * 100.0) + " %";

                teamRightDetailTV.setText(teamRightDetail);

            } else if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

                rank = eventTeam.rank;

                // Step events show the team's completed steps with a steps suffix, and other
                // events show the converted team distance plus its unit.
                teamRightDetail = Utilities.withStepsSuffix(eventTeam.completed_steps);

                teamRightDetailTV.setText(teamRightDetail);

                teamRightDetailLbl.setText(R.string.event_progress_team_steps);

            } else {

                rank = eventTeam.rank;

                teamRightDetail = Utilities.distanceUnitConversion(this, eventTeam.completed_distance, false, false)
                        + Utilities.getDistanceUnit(this, true);

                teamRightDetailTV.setText(teamRightDetail);

                teamRightDetailLbl.setText(R.string.event_progress_team_distance);

            }

            rankTV.setText(rank + denominator);

            // The carousel padding depends on memberLayout's measured width, which is only known
            // after layout, so setup waits for the first global layout pass.
            memberLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // The edge padding is half the width minus half of getDP(50) plus getDP(6).
                    // For example, with a width of 1080 and getDP returning 150 and 18, the
                    // padding is 540 - (75 + 18) = 447 on each side, which lets the first and last
                    // items scroll to the middle.
                    int width = memberLayout.getMeasuredWidth();
                    int edgePadding = width / 2;
                    int dp50 = Utilities.getDP(EventProgressActivity.this, 50);
                    int dp6 = Utilities.getDP(EventProgressActivity.this, 6);
                    dp50 /= 2;
                    dp50 += dp6;
                    edgePadding -= dp50;

                    teamRecyclerView.setPadding(edgePadding, 0, edgePadding, 0);

                    teamAdapter = new TeamAdapter(EventProgressActivity.this, eventTeam.users);
                    teamRecyclerView.setLayoutManager(new LinearLayoutManager(EventProgressActivity.this,
                            LinearLayoutManager.HORIZONTAL, false));
                    teamRecyclerView.setAdapter(teamAdapter);
                    // The listener is attached after the adapter, so onPositionChange can read
                    // teamAdapter.getItemCount.
                    teamRecyclerView.setListener(EventProgressActivity.this);

                    ItemClickSupport.addTo(teamRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                        @Override
                        public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                            teamRecyclerView.smoothScrollToPosition(position);

                        }
                    });

                    // Starts the carousel on the signed-in user's own entry, or on index 0 when
                    // the user is not in the list.
                    teamRecyclerView.smoothScrollToPosition(getAdapterPositionOfCurrentUser());

                    // Removing the listener makes this setup run once; otherwise every later
                    // layout pass would build a new adapter and scroll again.
                    memberLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                }
            });

            if (!teamMember.isEmpty()) {

                // Fills the member panel for index 0 at first, before the carousel reports any
                // snapped position.
                setMemberDetails(currentMemberPosition);

            }

        } else {

            teamLayoutTitle.setVisibility(View.GONE);
            teamLayout.setVisibility(View.GONE);

            Profile profile = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext());

            // The first membership whose userId equals the session id supplies currentUser. Its
            // four progress strings must hold numeric text, because parseFloat and parseLong throw
            // on null or malformed values.
            for (EventMembership member : eventProgress.getEventMemberships()) {

                if (member.getAttributes() != null &&
                        member.getAttributes().userId == SessionManager.getSharedInstance().currentSession.data.id) {

                    float distanceToGo = Float.parseFloat(member.getAttributes().toCompleteDistance);
                    float distanceCompleted = Float.parseFloat(member.getAttributes().completedDistance);
                    long stepsToGo = Long.parseLong(member.getAttributes().toCompleteSteps);
                    long stepsCompleted = Long.parseLong(member.getAttributes().completedSteps);

                    // Builds the progress object from the session's id and email and the profile's
                    // name and image, so the solo path has the same shape as a team member.
                    currentUser = new UserEventProgress(SessionManager.getSharedInstance().currentSession.data.id,
                            SessionManager.getSharedInstance().currentSession.data.attributes.email,
                            profile.profileData.attributes.firstName, profile.profileData.attributes.lastName,
                            profile.profileData.attributes.image_url, distanceToGo, distanceCompleted, stepsToGo, stepsCompleted);
                    break;

                }

            }

            adapter = new InProgressPagerAdapter(getSupportFragmentManager());
            circleIndicatorPager.setOffscreenPageLimit(3);
            circleIndicatorPager.setAdapter(adapter);
            pagerTitleTV.setText(getString(R.string.text_time_remaining));

            // The right-hand title is set further down, and only when currentUser was found.
            if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

                valueTitleTV.setText(getString(R.string.text_steps_to_go));

            } else {

                valueTitleTV.setText(getString(R.string.text_distance_to_go));

            }

            circleIndicatorPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                    // Same three-page layout as the team branch: page 0 shows time remaining as
                    // the title, page 1 shows to-go and page 2 shows completed.
                    if (position == 0) {

                        pagerTitleTV.setText(getString(R.string.text_time_remaining));

                        if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

                            valueTitleTV.setText(getString(R.string.text_steps_to_go));
                            valueTitleRightTV.setText(getString(R.string.text_steps_completed));

                        } else {

                            valueTitleTV.setText(getString(R.string.text_distance_to_go));
                            valueTitleRightTV.setText(getString(R.string.text_distance_completed));

                        }

                        if (currentUser != null) {

                            if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

                                long stepsToGo = 0;
                                long stepsCompleted = 0;
                                if (currentUser.progress != null) {
                                    stepsToGo = (currentUser.progress.to_complete_steps >= 0) ? currentUser.progress.to_complete_steps : 0;
                                    stepsCompleted = currentUser.progress.completed_steps;
                                }

                                String formattedDistanceToGo = Utilities.formatWithThousandsSeparator(stepsToGo);
                                String formattedDistanceCompleted = Utilities.formatWithThousandsSeparator(stepsCompleted);

                                valueTV.setText(formattedDistanceToGo);
                                valueRightTV.setText(formattedDistanceCompleted);

                            } else {

                                float distanceToGo = 0;
                                float distanceCompleted = 0;
                                if (currentUser.progress != null) {
                                    distanceToGo = currentUser.progress.to_complete_distance;
                                    distanceCompleted = currentUser.progress.completed_distance;
                                }

                                String formattedDistanceToGo = Utilities.distanceUnitConversion(EventProgressActivity.this, distanceToGo, false, false)
                                        + Utilities.getDistanceUnit(EventProgressActivity.this, true);

                                String formattedDistanceCompleted = Utilities.distanceUnitConversion(EventProgressActivity.this, distanceCompleted, false, false)
                                        + Utilities.getDistanceUnit(EventProgressActivity.this, true);

                                valueTV.setText(formattedDistanceToGo);
                                valueRightTV.setText(formattedDistanceCompleted);

                            }

                        }
                    } else if (position == 1) {

                        if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

                            pagerTitleTV.setText(getString(R.string.text_steps_to_go));

                            valueTitleRightTV.setText(getString(R.string.text_steps_completed));

                        } else {

                            pagerTitleTV.setText(getString(R.string.text_distance_to_go));

                            valueTitleRightTV.setText(getString(R.string.text_distance_completed));

                        }

                        valueTitleTV.setText(getString(R.string.text_time_remaining));


                        // Whole days up to endAt; negative counts after the end are shown as "0
                        // Day".
                        int daysRemaining = Days.daysBetween(DateTime.now(), endAt).getDays();

                        if (daysRemaining <= 1) {

                            if (daysRemaining < 0) {

                                valueTV.setText("0 Day");

                            } else {

                                valueTV.setText(daysRemaining + " Day");

                            }

                        } else {

                            valueTV.setText(daysRemaining + " Days");

                        }

                        if (currentUser != null) {

                            if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

                                long stepsCompleted = 0;
                                if (currentUser.progress != null) {
                                    stepsCompleted = currentUser.progress.completed_steps;
                                }

                                String formattedDistanceCompleted = Utilities.formatWithThousandsSeparator(stepsCompleted);

                                valueRightTV.setText(formattedDistanceCompleted);

                            } else {

                                float distanceCompleted = 0;
                                if (currentUser.progress != null) {
                                    distanceCompleted = currentUser.progress.completed_distance;
                                }

                                String formattedDistanceCompleted = Utilities.distanceUnitConversion(EventProgressActivity.this, distanceCompleted, false, false)
                                        + Utilities.getDistanceUnit(EventProgressActivity.this, true);

                                valueRightTV.setText(formattedDistanceCompleted);

                            }

                        }

                    } else {

                        pagerTitleTV.setText(getString(R.string.text_completed));

                        valueTitleRightTV.setText(getString(R.string.text_time_remaining));

                        if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

                            valueTitleTV.setText(getString(R.string.text_steps_to_go));

                        } else {

                            valueTitleTV.setText(getString(R.string.text_distance_to_go));

                        }

                        if (currentUser != null) {

                            if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

                                long stepsToGo = 0;
                                if (currentUser.progress != null) {
                                    stepsToGo = (currentUser.progress.to_complete_steps >= 0) ? currentUser.progress.to_complete_steps : 0;
                                }

                                String formattedDistanceToGo = Utilities.formatWithThousandsSeparator(stepsToGo);

                                valueTV.setText(formattedDistanceToGo);

                            } else {

                                float distanceToGo = 0;
                                if (currentUser.progress != null) {
                                    distanceToGo = currentUser.progress.to_complete_distance;
                                }

                                String formattedDistanceToGo = Utilities.distanceUnitConversion(EventProgressActivity.this, distanceToGo, false, false)
                                        + Utilities.getDistanceUnit(EventProgressActivity.this, true);

                                valueTV.setText(formattedDistanceToGo);

                            }

                        }

                        int daysRemaining = Days.daysBetween(DateTime.now(), endAt).getDays();

                        if (daysRemaining <= 1) {

                            if (daysRemaining < 0) {

                                valueRightTV.setText("0 Day");

                            } else {

                                valueRightTV.setText(daysRemaining + " Day");

                            }

                        } else {

                            valueRightTV.setText(daysRemaining + " Days");

                        }
                    }


                    // As in the team branch, the pager arrows hide on the first and last pages.
                    currentViewPagerPosition = position;

                    if (circleIndicatorPager.getAdapter() == null) {
                        leftIV.setVisibility(View.GONE);
                        rightIV.setVisibility(View.GONE);
                    } else if (currentViewPagerPosition == 0) {
                        leftIV.setVisibility(View.GONE);
                        rightIV.setVisibility(View.VISIBLE);
                    } else if (currentViewPagerPosition == circleIndicatorPager.getAdapter().getCount() - 1) {
                        leftIV.setVisibility(View.VISIBLE);
                        rightIV.setVisibility(View.GONE);
                    } else {
                        leftIV.setVisibility(View.VISIBLE);
                        rightIV.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // ViewPager does not call onPageSelected for the page shown when the adapter is set,
            // so page 0's values and right-hand title are filled here directly.
            if (currentUser != null) {

                if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

                    long stepsToGo = 0;
                    long stepsCompleted = 0;
                    if (currentUser.progress != null) {
                        stepsToGo = (currentUser.progress.to_complete_steps >= 0) ? currentUser.progress.to_complete_steps : 0;
                        stepsCompleted = currentUser.progress.completed_steps;
                    }

                    String formattedDistanceToGo = Utilities.formatWithThousandsSeparator(stepsToGo);
                    String formattedDistanceCompleted = Utilities.formatWithThousandsSeparator(stepsCompleted);

                    valueTV.setText(formattedDistanceToGo);
                    valueRightTV.setText(formattedDistanceCompleted);

                    valueTitleRightTV.setText(getString(R.string.text_steps_completed));

                } else {

                    float distanceToGo = 0;
                    float distanceCompleted = 0;
                    if (currentUser.progress != null) {
                        distanceToGo = currentUser.progress.to_complete_distance;
                        distanceCompleted = currentUser.progress.completed_distance;
                    }

                    String formattedDistanceToGo = Utilities.distanceUnitConversion(this, distanceToGo, false, false)
                            + Utilities.getDistanceUnit(this, true);

                    String formattedDistanceCompleted = Utilities.distanceUnitConversion(this, distanceCompleted, false, false)
                            + Utilities.getDistanceUnit(this, true);

                    valueTV.setText(formattedDistanceToGo);
                    valueRightTV.setText(formattedDistanceCompleted);

                    valueTitleRightTV.setText(getString(R.string.text_distance_completed));

                }

            }

        }

    }

    /**
     * position must be a valid index in teamMember. A null m.progress is shown as zero progress,
     * as in init().
     */
    private void setMemberDetails(int position) {
        UserEventProgress m = teamMember.get(position);

        // A member without a profile gets an empty name instead of "null null".
        String name = ((m.profile != null) ? m.profile.firstName + " " + m.profile.lastName : "");

        memberNameTV.setText(name);

        if ("ConsistencyEvent".equalsIgnoreCase(event.attributes.type)) {

            // Consistency events show finished against total challenges, e.g. "3/5", or "0/0"
            // without progress, and hide the unit view because the ratio has no unit.
            String progress = (m.progress != null) ? m.progress.totalFinishedChallenges + "/" + m.progress.totalChallenges : "0/0";
            memberProgressTV.setText(progress);
            progressValueUnitTV.setVisibility(View.GONE);

        } else if ("StepEvent".equalsIgnoreCase(event.attributes.type)) {

            // Step counts carry their own suffix and the unit view shows the steps label; a null
            // progress counts as 0 steps.
            memberProgressTV.setText(Utilities.withStepsSuffix((m.progress != null) ? m.progress.completed_steps : 0));
            progressValueUnitTV.setVisibility(View.VISIBLE);
            progressValueUnitTV.setText(getString(R.string.text_steps));

        } else {

            // Only the converted number goes in the progress text; the unit goes in the separate
            // unit view.
            memberProgressTV.setText(Utilities.distanceUnitConversion(this, (m.progress != null) ? m.progress.completed_distance : 0, false, false));
            progressValueUnitTV.setVisibility(View.VISIBLE);
            progressValueUnitTV.setText(Utilities.getDistanceUnit(this, true));

        }
    }

    /**
     * Loads the event wrapper and routes by event type. A response with no event leaves the screen
     * unchanged, and a failure only hides the pager arrows.
     */
    private void getEvent(final int eventId) {

        ApiProvider.getSharedInstance().getEventSolo(this, true, eventId, new ApiProvider.APICompletionEventSolo() {
            @Override
            public void onSuccess(BiibEventWrapper eventProgress) {

                EventProgressActivity.this.eventProgress = eventProgress;

                // Replaces any event taken from the sticky bus event with the server's copy.
                event = eventProgress.getEvent();

                if (event != null) {

                    renderEventDetails();

                    // Overwrites the intent's membership type, so initEventTeam branches on the
                    // server value.
                    membershipType = event.attributes.membership_type;

                    // Consistency events swap the pager area for the challenge container and load
                    // their sessions before the team setup; other events show the pager area and
                    // go straight to initEventTeam.
                    if ("ConsistencyEvent".equalsIgnoreCase(event.attributes.type)) {

                        normalEventContainer.setVisibility(View.GONE);
                        eventChallengeContainer.setVisibility(View.VISIBLE);
                        progressDivider.setVisibility(View.GONE);
                        progressValues.setVisibility(View.GONE);

                        pagerTitleTV.setVisibility(View.GONE);
                        getConsistencyProgress(eventId);

                    } else {

                        normalEventContainer.setVisibility(View.VISIBLE);
                        eventChallengeContainer.setVisibility(View.GONE);
                        progressDivider.setVisibility(View.VISIBLE);
                        progressValues.setVisibility(View.VISIBLE);

                        pagerTitleTV.setVisibility(View.VISIBLE);

                        initEventTeam();

                    }

                }

            }

            @Override
            public void onFailure(Boolean isError, Integer errorCode, String errorMsg) {

                leftIV.setVisibility(View.GONE);
                rightIV.setVisibility(View.GONE);

            }
        });

    }

    /**
     * On success it adds a challenge fragment built from the sessions, then runs the shared team
     * or solo setup. On failure it shows the server message in a toast, and initEventTeam is not
     * called.
     */
    private void getConsistencyProgress(int eventId) {

        ApiProvider.getSharedInstance().getEventChallengeSessions(this, true, eventId, new ApiProvider.APICompletionEventChallengeSession() {
            @Override
            public void onSuccess(EventChallengeSessionList sessions) {

                EventChallengeFragment eventChallengeFragment = EventChallengeFragment.Companion.newInstance(sessions);
                // commitAllowingStateLoss lets the commit from this async callback go ahead even
                // after the activity's state has been saved, instead of throwing.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.eventChallengeContainer, eventChallengeFragment)
                        .commitAllowingStateLoss();

                initEventTeam();
            }

            @Override
            public void onFailure(Boolean isError, Integer errorCode, String errorMsg) {

                Toast.makeText(EventProgressActivity.this, errorMsg, Toast.LENGTH_SHORT).show();

            }
        });

    }

    /**
     * Team memberships must fetch eventTeam first because init's team branch reads it; every other
     * membership type goes to init at once.
     */
    private void initEventTeam() {

        if (TEAM.equals(membershipType)) {
            getTeamEventDetails();
        } else {

            init();
        }

    }

    /**
     * Returns the index of the first team member whose id matches currentUser, e.g. 2 when the
     * user is the third entry; it returns 0 when there is no match or currentUser is null.
     */
    private int getAdapterPositionOfCurrentUser() {

        if (teamMember != null && currentUser != null) {

            for (int i = 0; i < teamMember.size(); i++) {
                UserEventProgress m = teamMember.get(i);
                if (m.id == currentUser.id) {
                    return i;
                }
            }

        }

        return 0;

    }

    /**
     * Requires event to be set. Success stores the team and calls init; failure hides both arrow
     * pairs, since there is nothing to page through.
     */
    private void getTeamEventDetails() {

        // The team is fetched by the event's id.
        ApiProvider.getSharedInstance().getEventTeam(this, true, event.id, new ApiProvider.APICompletionEventTeam() {
            @Override
            public void onSuccess(EventTeam eventTeam) {

                EventProgressActivity.this.eventTeam = eventTeam;

                init();

            }

            @Override
            public void onFailure(Boolean isError, Integer errorCode, String errorMsg) {

                memberLeftIV.setVisibility(View.GONE);
                memberRightIV.setVisibility(View.GONE);

                leftIV.setVisibility(View.GONE);
                rightIV.setVisibility(View.GONE);

            }
        });

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.leftIV:

                // Stops at page 0; the smooth scroll then triggers onPageSelected, which updates
                // currentViewPagerPosition.
                if ((currentViewPagerPosition - 1) >= 0) {

                    circleIndicatorPager.setCurrentItem((currentViewPagerPosition - 1), true);

                }
                break;

            case R.id.rightIV:
                // The upper bound is the adapter's count, so the right arrow does nothing past the
                // last page.
                if (circleIndicatorPager.getAdapter() != null
                        && (currentViewPagerPosition + 1) < circleIndicatorPager.getAdapter().getCount()) {

                    circleIndicatorPager.setCurrentItem((currentViewPagerPosition + 1), true);

                }
                break;

            case R.id.memberLeftIV:
                // The carousel scroll leads to onPositionChange, which updates
                // currentMemberPosition and the member panel.
                if ((currentMemberPosition - 1) >= 0) {

                    teamRecyclerView.smoothScrollToPosition((currentMemberPosition - 1));

                }
                break;

            case R.id.memberRightIV:
                // teamAdapter stays null until the layout callback in init has run, so taps before
                // then are ignored.
                if (teamAdapter != null && (currentMemberPosition + 1) < teamAdapter.getItemCount()) {

                    teamRecyclerView.smoothScrollToPosition((currentMemberPosition + 1));

                }
                break;

            case R.id.toolbarBtnRightText:

                Share s = new Share();

                // Sharing works only when the banner currently holds a BitmapDrawable; otherwise
                // the tap does nothing.
                this.bannerBitmap = getBannerBitmap();

                if (this.bannerBitmap != null) {

                    // The bitmap is written to an image file named from "finalBitmap", and the
                    // share data keeps the returned file name, not the bitmap itself.
                    s.setFinalBitmapFileName(
                            Utilities.createImageFromBitmap(this,
                                    this.bannerBitmap,
                                    "finalBitmap")
                    );

                    s.isEbib = true;

                    final ShareEvent event = new ShareEvent(s);

                    // The share data travels as a sticky bus event for the share screen; request
                    // code 6 matches the check in onActivityResult.
                    EventBus.getDefault().postSticky(event);

                    Intent intent = new Intent(this, ShareActivity.class);

                    startActivityForResult(intent, 6);

                }

                break;

            case R.id.tv_eventprogress_message:

                // Opens the fixed web address in whatever app handles ACTION_VIEW for it.
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://goo.gl/QCykBd"));
                startActivity(i);

                break;

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the share screen is cancelled, the sticky ShareEvent is removed so a later screen
        // cannot receive stale share data; any other result leaves it posted.
        if (requestCode == 6) {

            if (resultCode == RESULT_CANCELED) {

                EventBus.getDefault().removeStickyEvent(ShareEvent.class);

            }

        }

    }

    /**
     * Returns the banner's bitmap only for a BitmapDrawable; an empty banner or any other drawable
     * type gives null.
     */
    private Bitmap getBannerBitmap() {
        Drawable drawable = bannerIV.getDrawable();

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            return bitmapDrawable.getBitmap();
        }

        return null;
    }

    /**
     * Three fixed pages, each a CircleIndicatorFragment built from the event and currentUser that
     * are current when getItem runs, with a 1-based page index.
     */
    private class InProgressPagerAdapter extends FragmentPagerAdapter {

        private final String[] TITLES = {"DAYS", "MONTH", "YEAR"};

        public InProgressPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    // Maps page positions 1 and 2 to indices 2 and 3; position 0 and any other
                    // position fall to index 1.
                    return CircleIndicatorFragment.newInstance(event, currentUser, 2);
                case 2:
                    return CircleIndicatorFragment.newInstance(event, currentUser, 3);
                default:
                    return CircleIndicatorFragment.newInstance(event, currentUser, 1);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index within the three titles for any non-negative position.
            return TITLES[position % 3];
        }

        @Override
        public int getCount() {
            return 3;
        }

    }

    /**
     * Called when the carousel settles on a new item. It refreshes the member panel and hides the
     * member arrow at either end, e.g. with four members, position 3 hides the right arrow.
     */
    @Override
    public void onPositionChange(int position) {

        setMemberDetails(position);

        currentMemberPosition = position;

        if (position == 0) {
            memberLeftIV.setVisibility(View.GONE);
            memberRightIV.setVisibility(View.VISIBLE);
        } else if (position == (teamAdapter.getItemCount() - 1)) {
            memberLeftIV.setVisibility(View.VISIBLE);
            memberRightIV.setVisibility(View.GONE);
        } else {
            memberLeftIV.setVisibility(View.VISIBLE);
            memberRightIV.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Scroll offsets are not used; only the snapped position matters.
     */
    @Override
    public void onScroll(int dx, int dy) {

    }
}
