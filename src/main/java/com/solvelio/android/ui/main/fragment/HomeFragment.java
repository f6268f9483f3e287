/*
 * Between onStart and onStop the fragment is registered on EventBus. refresh computes the current
 * month's local bounds, converts them to date strings, and starts separate tasks for the distance,
 * the month's runs, all runs and one calendar query per day. Each callback fills its own views,
 * and only while the fragment is still added, so results may arrive in any order. The all-runs
 * callback starts a route lookup for the newest run, which drawRoute turns into a bitmap. Tapping
 * a run row posts that run as a sticky RunEvent before opening its details.
 */
package com.solvelio.android.ui.main.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.p_v.flexiblecalendar.entity.CalendarEvent;
import com.solvelio.android.R;
import com.solvelio.android.callback.DistanceTaskCompleted;
import com.solvelio.android.callback.RunPathsTaskCompleted;
import com.solvelio.android.callback.RunsTaskCompleted;
import com.solvelio.android.callbacks.CalendarEventsTaskCompleted;
import com.solvelio.android.event.RunEvent;
import com.solvelio.android.event.SyncCompletedEvent;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.Run;
import com.solvelio.android.model.RunPath;
import com.solvelio.android.task.GetAllRunsAsyncTask;
import com.solvelio.android.task.GetCalendarEventsAsyncTask;
import com.solvelio.android.task.GetMonthDistanceAsyncTask;
import com.solvelio.android.task.GetRunPathsAsyncTask;
import com.solvelio.android.task.GetRunsAsyncTask;
import com.solvelio.android.ui.main.activity.ProfileActivity;
import com.solvelio.android.ui.run.RunDetailsActivity;
import com.solvelio.android.ui.run.RunHistoryActivity;
import com.solvelio.android.ui.steps.StepsHistoryActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Home tab: this month's distance, a calendar of the month marking the days with a run, the
 * month's runs, the run count, the last run with its route, and the ways into profile, run history
 * and steps history. Everything is read from the local database by the task/ AsyncTasks, and read
 * again when MainActivity posts a SyncCompletedEvent.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Bound in onCreateView; task callbacks touch them only after checking isAdded.
     */
    TextView monthTV, monthDistanceTV, monthRunsTV, totalRunsTV, noRunsTV, lastRunTV;
    GridLayout calendarGL;
    LinearLayout runsLayout;
    View lastRunLayout;
    ImageView lastRunRouteIV;
    Button profileBtn, runHistoryBtn, stepsHistoryBtn;

    /**
     * The framework recreates fragments through this empty public constructor.
     */
    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        monthTV = view.findViewById(R.id.homeMonthTV);
        monthDistanceTV = view.findViewById(R.id.homeMonthDistanceTV);
        monthRunsTV = view.findViewById(R.id.homeMonthRunsTV);
        totalRunsTV = view.findViewById(R.id.homeTotalRunsTV);
        calendarGL = view.findViewById(R.id.homeCalendarGL);
        runsLayout = view.findViewById(R.id.homeRunsLayout);
        noRunsTV = view.findViewById(R.id.homeNoRunsTV);
        lastRunLayout = view.findViewById(R.id.homeLastRunLayout);
        lastRunTV = view.findViewById(R.id.homeLastRunTV);
        lastRunRouteIV = view.findViewById(R.id.homeLastRunRouteIV);
        profileBtn = view.findViewById(R.id.homeProfileBtn);
        runHistoryBtn = view.findViewById(R.id.homeRunHistoryBtn);
        stepsHistoryBtn = view.findViewById(R.id.homeStepsHistoryBtn);

        profileBtn.setOnClickListener(this);
        runHistoryBtn.setOnClickListener(this);
        stepsHistoryBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so sync events arrive only while the
        // fragment is started; a sync that finishes while stopped is covered by the refresh on the
        // next start.
        EventBus.getDefault().register(this);
        // Read on every start, so a run recorded or deleted meanwhile shows on return.
        refresh();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * MAIN mode because refresh writes to views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncCompletedEvent(SyncCompletedEvent event) {
        refresh();
    }

    @Override
    public void onClick(View v) {
        // A click arriving after detach would find getContext null.
        if (!isAdded()) {
            return;
        }
        switch (v.getId()) {
            case R.id.homeProfileBtn:
                startActivity(new Intent(getContext(), ProfileActivity.class));
                break;
            case R.id.homeRunHistoryBtn:
                startActivity(new Intent(getContext(), RunHistoryActivity.class));
                break;
            case R.id.homeStepsHistoryBtn:
                startActivity(new Intent(getContext(), StepsHistoryActivity.class));
                break;
        }
    }

    /**
     * Starts the database reads for the current month; each one fills its part of the screen when
     * it completes.
     */
    private void refresh() {
        // Local midnight on the 1st: any moment on 17 March gives 1 March 00:00:00.000.
        Calendar monthStart = Calendar.getInstance();
        monthStart.set(Calendar.DAY_OF_MONTH, 1);
        startOfDay(monthStart);
        Calendar nextMonthStart = (Calendar) monthStart.clone();
        // Adding a month rolls over the year, so in December this becomes 1 January of the next
        // year.
        nextMonthStart.add(Calendar.MONTH, 1);

        monthTV.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(monthStart.getTime()));

        // The runs' start times are stored in UTC, so the bounds are given in UTC as well.
        String from = Utilities.formatDate(monthStart.getTime());
        // One second before the next month starts, for example 31 March 23:59:59 local time before
        // conversion.
        String to = Utilities.formatDate(lastSecondBefore(nextMonthStart));

        new GetMonthDistanceAsyncTask(new DistanceTaskCompleted() {
            // Kept only to answer the callback's getResults.
            private Float results;

            @Override
            public Float getResults() {
                return results;
            }

            @Override
            public void setResults(Float distance) {
                results = distance;
                if (isAdded()) {
                    // A null total is shown as zero distance.
                    monthDistanceTV.setText(Utilities.distanceUnitConversion(getContext(), distance != null ? distance : 0f, true, true));
                }
            }
        }).execute(from, to);

        new GetRunsAsyncTask(new RunsTaskCompleted() {
            private ArrayList<Run> results;

            @Override
            public ArrayList<Run> getResults() {
                return results;
            }

            @Override
            public void setResults(ArrayList<Run> runs) {
                results = runs;
                if (isAdded()) {
                    // A null list is treated as empty, which shows the no-runs notice.
                    showMonthRuns(runs != null ? runs : new ArrayList<Run>());
                }
            }
        }).execute(from, to);

        new GetAllRunsAsyncTask(new RunsTaskCompleted() {
            private ArrayList<Run> results;

            @Override
            public ArrayList<Run> getResults() {
                return results;
            }

            @Override
            public void setResults(ArrayList<Run> runs) {
                results = runs;
                if (isAdded()) {
                    showAllRuns(runs != null ? runs : new ArrayList<Run>());
                }
            }
        }).execute();

        // The grid is built right away, and its per-day tasks mark cells as they complete.
        buildCalendar(monthStart);
    }

    private void showMonthRuns(ArrayList<Run> runs) {
        // Run.compareTo puts the newest run first.
        Collections.sort(runs);
        // Counts the runs that started within the month's bounds.
        monthRunsTV.setText(getString(R.string.home_month_runs, runs.size()));
        noRunsTV.setVisibility(runs.isEmpty() ? View.VISIBLE : View.GONE);

        // Old rows are removed because refresh runs again on every start and every sync.
        runsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final Run run : runs) {
            // Inflated with runsLayout as parent only for layout params; the row is attached by
            // addView below.
            View row = inflater.inflate(android.R.layout.simple_list_item_2, runsLayout, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(
                    Utilities.formatDateShort(Utilities.parseDate(run.start_at)));
            ((TextView) row.findViewById(android.R.id.text2)).setText(describeRun(run));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // RunDetailsActivity takes the run from the sticky RunEvent.
                    EventBus.getDefault().postSticky(new RunEvent(run));
                    startActivity(new Intent(getContext(), RunDetailsActivity.class));
                }
            });
            runsLayout.addView(row);
        }
    }

    private void showAllRuns(ArrayList<Run> runs) {
        totalRunsTV.setText(getString(R.string.home_total_runs, runs.size()));

        if (runs.isEmpty()) {
            lastRunLayout.setVisibility(View.GONE);
            return;
        }

        // Sorted with the same newest-first order, so index 0 is the most recent run of all.
        Collections.sort(runs);
        Run lastRun = runs.get(0);
        lastRunLayout.setVisibility(View.VISIBLE);
        lastRunTV.setText(Utilities.formatDateShort(Utilities.parseDate(lastRun.start_at)) + "\n" + describeRun(lastRun));
        // Hidden until the path task yields a drawable route; with fewer than two usable points it
        // stays hidden.
        lastRunRouteIV.setVisibility(View.GONE);

        new GetRunPathsAsyncTask(new RunPathsTaskCompleted() {
            private List<RunPath> results;

            @Override
            public List<RunPath> getResults() {
                return results;
            }

            @Override
            public void setResults(List<? extends RunPath> paths) {
                // Copied into a List<RunPath> because the callback receives a wildcard list.
                results = paths == null ? null : new ArrayList<RunPath>(paths);
                if (isAdded() && results != null) {
                    Bitmap route = drawRoute(results);
                    if (route != null) {
                        lastRunRouteIV.setImageBitmap(route);
                        lastRunRouteIV.setVisibility(View.VISIBLE);
                    }
                }
            }
        }).execute(lastRun.id);
    }

    /**
     * Distance and duration of a run; a duration stored with milliseconds is shown without them.
     */
    private String describeRun(Run run) {
        String duration = run.duration != null ? run.duration : "";
        // "00:42:15.123" has 12 characters and becomes "00:42:15"; other lengths are shown as
        // stored, and null becomes empty.
        if (duration.length() == 12) {
            duration = duration.substring(0, 8);
        }
        return Utilities.distanceUnitConversion(getContext(), run.distance, true, true) + "  " + duration;
    }

    /**
     * One cell per day of the month under the weekday initials. A day is marked once the calendar
     * task finds a run on it.
     */
    private void buildCalendar(Calendar monthStart) {
        calendarGL.removeAllViews();

        Calendar day = (Calendar) monthStart.clone();
        // Depends on the locale: Calendar.SUNDAY (1) in some locales, Calendar.MONDAY (2) in
        // others.
        int firstDayOfWeek = day.getFirstDayOfWeek();
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            // getShortWeekdays is indexed 1 to 7 by the Calendar day constants, with index 0
            // unused. With Monday (2) first, i = 0 gives index 2 (Monday) and i = 6 gives 7 % 7 +
            // 1 = 1 (Sunday).
            String name = weekdays[(firstDayOfWeek - 1 + i) % 7 + 1];
            addCalendarCell(name.isEmpty() ? "" : name.substring(0, 1));
        }

        // Empty cells before day 1. A month starting on Wednesday (4) with Monday first gets (4 −
        // 2 + 7) % 7 = 2 blanks; one starting on Sunday (1) gets 6. The +7 keeps the remainder
        // non-negative.
        int blanks = (day.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        for (int i = 0; i < blanks; i++) {
            addCalendarCell("");
        }

        // Between 28 and 31, from the month actually shown.
        int daysInMonth = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= daysInMonth; d++) {
            final TextView cell = addCalendarCell(String.valueOf(d));

            // Each day is queried over its own local range, from midnight to its last second, so a
            // refresh starts one task per day of the month.
            Calendar nextDay = (Calendar) day.clone();
            nextDay.add(Calendar.DAY_OF_MONTH, 1);
            // Cells are only ever marked, never cleared; every refresh rebuilds all cells, so old
            // marks go away.
            new GetCalendarEventsAsyncTask(new CalendarEventsTaskCompleted() {
                private ArrayList<CalendarEvent> results;

                @Override
                public ArrayList<CalendarEvent> getResults() {
                    return results;
                }

                @Override
                public void setResults(ArrayList<CalendarEvent> events) {
                    results = events;
                    if (isAdded() && events != null && !events.isEmpty()) {
                        cell.setBackgroundResource(R.drawable.bg_home_run_day);
                        cell.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite));
                    }
                }
            }).execute(Utilities.formatDate(day.getTime()), Utilities.formatDate(lastSecondBefore(nextDay)));

            // Moves on to the clone; each callback keeps its own final cell.
            day = nextDay;
        }
    }

    private TextView addCalendarCell(String text) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextDark));

        // Each row of the grid is 40dp tall.
        int size = MDSUtilities.convertDipToPixels(requireContext(), 40);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
        params.width = 0;
        params.height = size;
        cell.setLayoutParams(params);

        calendarGL.addView(cell);
        return cell;
    }

    /**
     * Draws the route of a run as a line in a bitmap, north up; paused stretches are left out.
     *
     * @return null when the run has fewer than two points.
     */
    private Bitmap drawRoute(List<RunPath> paths) {
        // Points without both coordinates are skipped; a route needs at least two of the rest.
        List<RunPath> points = new ArrayList<>();
        for (RunPath path : paths) {
            if (path.latitude != null && path.longitude != null) {
                points.add(path);
            }
        }
        if (points.size() < 2) {
            return null;
        }

        // -Double.MAX_VALUE is the lowest double, whereas Double.MIN_VALUE is the smallest
        // positive one.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (RunPath p : points) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLng = Math.min(minLng, p.longitude);
            maxLng = Math.max(maxLng, p.longitude);
        }

        int width = 600, height = 300, padding = 20;
        // A degree of longitude is shorter than one of latitude away from the equator.
        double lngScale = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        // The tiny floor avoids dividing by zero when every point shares one longitude or
        // latitude.
        double spanX = Math.max((maxLng - minLng) * lngScale, 1e-9);
        double spanY = Math.max(maxLat - minLat, 1e-9);
        // One scale for both axes keeps the route's shape inside 560×260. With spanX 0.01 and
        // spanY 0.005 the candidates are 56000 and 52000, so the scale is 52000 and the drawing is
        // 520×260.
        double scale = Math.min((width - 2 * padding) / spanX, (height - 2 * padding) / spanY);
        // Centres the drawing: with the numbers above, offsetX is (600 − 520) / 2 = 40 and offsetY
        // is (300 − 260) / 2 = 20.
        double offsetX = (width - spanX * scale) / 2;
        double offsetY = (height - spanY * scale) / 2;

        Path route = new Path();
        boolean penDown = false;
        for (RunPath p : points) {
            float x = (float) (offsetX + (p.longitude - minLng) * lngScale * scale);
            // Bitmap y grows downward, so latitude is subtracted from the bottom to keep north up.
            float y = (float) (height - offsetY - (p.latitude - minLat) * scale);
            if (penDown) {
                route.lineTo(x, y);
            } else {
                route.moveTo(x, y);
            }
            // Sets the pen for the next point: after a paused point the next point only moves the
            // pen, so that stretch is not drawn.
            penDown = p.pause == null || !p.pause;
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(ContextCompat.getColor(requireContext(), R.color.colorAccent));

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPath(route, paint);
        return bitmap;
    }

    /**
     * Brings monthStart to local midnight.
     */
    private static void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Turns the start of the next period into the last second of the current one, used as the
     * upper bound of every query.
     */
    private static java.util.Date lastSecondBefore(Calendar calendar) {
        Calendar last = (Calendar) calendar.clone();
        last.add(Calendar.SECOND, -1);
        return last.getTime();
    }
}
