/*
 * Shows the running totals for one activity metric (duration, distance or calories, taken from the
 * launch intent) over three periods: a seven-day window, a month and a year, each on a pager page.
 * A fetch asks the server for every metric from six days before January 1 to December 31 of the
 * target year. A background task then adds up the entries that fall in the current page's period
 * and writes them into the summary views. The previous and next buttons move the shown date for
 * the current page, sync the other two pages' dates, and refetch only when the target leaves the
 * loaded range. A loading indicator stays up until the totals task ends and all three graph pages
 * have reported back through the event bus.
 */
package com.solvelio.android.ui.datapresentation;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solvelio.android.R;
import com.solvelio.android.event.GraphDataRefreshCompletedEvent;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.Metric;
import com.solvelio.android.model.MetricList;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.datapresentation.fragment.GraphFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.LocalDate;

/**
 * Acts as its own pager page listener and button click handler, so both page changes and
 * navigation clicks lead to a totals recalculation.
 */
public class GraphActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    ViewPager pager;
    SmartTabLayout viewPagerTab;
    MyPagerAdapter adapter;
    TextView totalAccumulatedTV, totalNameTV, total1TV, total1LabelTV, total2TV, total2LabelTV, averageTV, averageLabelTV, dateRangeTV;

    ImageView typeIconIV, total1IV, total2IV;
    Button next, previous;

    /**
     * One of DURATION, DISTANCE or CALORIES from the "type" extra; every switch on it sends any
     * other value to the calories branch.
     */
    String type;

    /**
     * Set by the adapter when the pager creates or restores each page; null until then, which
     * updateFragmentDate allows for.
     */
    GraphFragment daysFragment, monthFragment, yearFragment;

    /**
     * End of the seven-day window, a date in the shown month, and a date in the shown year. These
     * keep the year as picked, unconverted. lastKnownDateRetrieved is the start of the last fetch
     * range and uses the converted year when the Buddhist calendar is on.
     */
    LocalDate currentDayDisplaying, currentMonthDisplaying, currentYearDisplaying, lastKnownDateRetrieved;

    /**
     * Replaced as a whole on each successful fetch and read by the totals task on its background
     * thread.
     */
    public ArrayList<Metric.ActivitySummaryData> metrics = new ArrayList<>();

    /**
     * Scratch sums that the totals task resets at the start of each period calculation.
     */
    float totalDuration = 0;
    float totalDistance = 0;
    float totalCaloriesBurnt = 0;

    float mainTotal = 0;
    float average = 0;

    /**
     * Tracks whether the indicator is shown, so showLoading and hideLoading each call ApiProvider
     * at most once per cycle.
     */
    private boolean isLoading = false;

    /**
     * Start true so the first totals task can hide the indicator; a navigation click clears them,
     * and an event or a failed fetch sets them back.
     */
    private boolean daysRefreshCompleted = true, monthRefreshCompleted = true, yearRefreshCompleted = true;

    /**
     * True from the totals task's onPreExecute to its onPostExecute, keeping the indicator up
     * while the numbers are computed.
     */
    private boolean isCalculating = false;

    public static final String DURATION = "duration", DISTANCE = "distance", CALORIES = "calories";

    @Subscribe
    public void onGraphDataRefreshCompletedEvent(GraphDataRefreshCompletedEvent event) {
        if (event != null) {
            // Graph types 0, 1 and 2 are the page indexes passed to GraphFragment.newInstance. Any
            // other type is ignored and leaves the flags as they were.
            if (event.getGraphType() == 0) {
                daysRefreshCompleted = true;
                hideLoading();
            }
            else if (event.getGraphType() == 1) {
                monthRefreshCompleted = true;
                hideLoading();
            }
            else if (event.getGraphType() == 2) {
                yearRefreshCompleted = true;
                hideLoading();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Decides every label, icon and formatting branch for the screen's lifetime.
        type = bundle.getString("type");

        setContentView(R.layout.activity_graph);

        toolbarTitle.setText(getActivityTitle(type));

        initBackButton();

        typeIconIV = findViewById(R.id.typeIconIV);

        total1IV = findViewById(R.id.total1IV);
        total2IV = findViewById(R.id.total2IV);

        totalAccumulatedTV = findViewById(R.id.totalAccumulatedTV);
        totalNameTV = findViewById(R.id.totalNameTV);

        total1TV = findViewById(R.id.total1TV);
        total1LabelTV = findViewById(R.id.total1LabelTV);
        total2TV = findViewById(R.id.total2TV);
        total2LabelTV = findViewById(R.id.total2LabelTV);
        averageLabelTV = findViewById(R.id.averageLabelTV);
        averageTV = findViewById(R.id.averageTV);
        dateRangeTV = findViewById(R.id.tv_graph_dateRange);

        pager = findViewById(R.id.viewPager);
        viewPagerTab = findViewById(R.id.viewpagertab);
        previous = findViewById(R.id.btn_graph_previous);
        next = findViewById(R.id.btn_graph_next);
        previous.setOnClickListener(this);
        next.setOnClickListener(this);

        // Created here but not attached until setUpPager, after the first fetch ends.
        adapter = new MyPagerAdapter(getSupportFragmentManager());

        // The day page ends today, and the month and year pages start on the last day of the
        // current month and year. For example, March 15 gives March 31 and December 31.
        currentDayDisplaying = LocalDate.now();
        currentMonthDisplaying = getLastDayOfMonth(LocalDate.now());
        currentYearDisplaying = getLastDayOfYear(LocalDate.now());

        // No adapter is attached yet, so getCurrentItem returns 0 and the day-page rules decide
        // the buttons.
        enableGraphButtons();

        setIcon(typeIconIV);

        // The chosen type fills the main total and the average. total1 and total2 show the other
        // two metrics in the same order that TotalAccumulatedAsyncTask fills them.
        switch (type) {
            case DURATION:
                totalNameTV.setText(getString(R.string.text_total_accumulated_duration));
                total1IV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_run_distance));
                total2IV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_run_calories));
                total1LabelTV.setText(getString(R.string.total_distance));
                total2LabelTV.setText(getString(R.string.total_calories));
                averageLabelTV.setText("Average Duration \nPer Day");
                break;
            case DISTANCE:
                totalNameTV.setText(getString(R.string.text_total_accumulated_distance));
                total1IV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_run_time));
                total2IV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_run_calories));
                total1LabelTV.setText(getString(R.string.total_duration));
                total2LabelTV.setText(getString(R.string.total_calories));
                averageLabelTV.setText("Average Distance \nPer Day");
                break;
            default:
                totalNameTV.setText(getString(R.string.text_total_accumulated_calories_burnt));
                total1IV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_run_time));
                total2IV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_run_distance));
                total1LabelTV.setText(getString(R.string.total_duration));
                total2LabelTV.setText(getString(R.string.total_distance));
                averageLabelTV.setText("Average Calories \nBurnt Per Day");
        }

        // The first load keeps currentDayDisplaying (today) as the target and sets up the pager
        // when it ends.
        getActivityMetricsFromServer(true, false);

        viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                LayoutInflater inflater = LayoutInflater.from(container.getContext());
                View customLayout = inflater.inflate(R.layout.custom_tab, container, false);
                TextView title = customLayout.findViewById(R.id.custom_text);
                // Each of the three pages gets the same tab font and its adapter title. A position
                // outside 0 to 2 throws.
                switch (position) {
                    case MyPagerAdapter.PAGE_DAYS:
                        title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));
                        title.setText(adapter.getPageTitle(position));
                        break;

                    case MyPagerAdapter.PAGE_MONTH:
                        title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));
                        title.setText(adapter.getPageTitle(position));
                        break;

                    case MyPagerAdapter.PAGE_YEAR:
                        title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));
                        title.setText(adapter.getPageTitle(position));
                        break;

                    default:
                        throw new IllegalStateException("Invalid position: " + position);
                }
                return customLayout;
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; the unregister call in onStop keeps
        // the registration paired.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private LocalDate getLastDayOfYear(final LocalDate date) {
        // Goes to January 1, adds a year and steps back a day, which gives December 31 of the same
        // year.
        return date.withDayOfYear(1).plusYears(1).minusDays(1);
    }

    private LocalDate getLastDayOfMonth(final LocalDate date) {
        // Goes to the 1st, adds a month and steps back a day. In a leap year, February 10 gives
        // March 1 minus one day, February 29.
        return date.withDayOfMonth(1).plusMonths(1).minusDays(1);
    }

    private void getActivityMetricsFromServer(final boolean isFirst, final boolean isPrevious) {

        // displayDate keeps the picked year for the displayed-date fields, while the fetch range
        // and reuse check work on the converted date below.
        LocalDate currentDateToBeDisplayed = getCurrentDateToBeDisplayed(isFirst, isPrevious);
        final LocalDate displayDate = currentDateToBeDisplayed;

        if (Utilities.isBuddhistCalendar()) {
            currentDateToBeDisplayed = new LocalDate(Utilities.convertBuddhistToGregorianYear(currentDateToBeDisplayed.getYear()), currentDateToBeDisplayed.getMonthOfYear(), currentDateToBeDisplayed.getDayOfMonth());
        }

        final LocalDate convertedCurrent = currentDateToBeDisplayed;

        String endDate = getLastDayOfYear(currentDateToBeDisplayed).toString();

        // Starts six days before January 1, so a seven-day window ending on January 1 to 6 is
        // still complete. A window ending January 1 runs from December 26, exactly this start.
        String startDate = currentDateToBeDisplayed.withDayOfYear(1).minusDays(6).toString();

        // Reuse path: on a later step where the target stays inside the loaded range, the dates,
        // buttons, graphs and totals are updated from the metrics already held.
        if (!isFirst && lastKnownDateRetrieved != null && !shouldRetrieveFromServer(currentDateToBeDisplayed, isPrevious)) {
            setCurrentDateDisplaying(displayDate);
            enableGraphButtons();

            setUpdatedMetrics(currentDateToBeDisplayed);

            return;
        }

        // Snapshot of the navigation state, restored in onFailure so a failed fetch leaves the
        // screen where it was.
        final LocalDate previousDay = currentDayDisplaying, previousMonth = currentMonthDisplaying, previousYear = currentYearDisplaying, previousLastKnown = lastKnownDateRetrieved;

        // Recorded before the request returns so the next reuse check sees the new range;
        // onFailure rolls it back.
        lastKnownDateRetrieved = currentDateToBeDisplayed.withDayOfYear(1).minusDays(6);

        // The dates advance before the response, so the buttons already reflect the target period
        // while loading.
        setCurrentDateDisplaying(displayDate);
        enableGraphButtons();

        ApiProvider.getSharedInstance().getMetricList(this, true, startDate, endDate, new ApiProvider.APICompletionMetricList() {
            @Override
            public void onSuccess(MetricList list) {
                metrics = list.metricList;

                //1st - Set the data into the totals
                if (isFirst) {
                    // On the first load no adapter is attached yet, so getCurrentItem returns 0
                    // and the day totals are computed.
                    new TotalAccumulatedAsyncTask(pager.getCurrentItem()).execute();

                    //2nd - Set the adapter for ViewPager
                    setUpPager();

                }
                else {
                    // Passes the converted date, the same one the fetch range was built from.
                    setUpdatedMetrics(convertedCurrent);
                }
            }

            @Override
            public void onFailure(Boolean status, Integer serverErrorStatusCode, String message) {
                currentDayDisplaying = previousDay;
                currentMonthDisplaying = previousMonth;
                currentYearDisplaying = previousYear;
                lastKnownDateRetrieved = previousLastKnown;
                // The pager is still attached after a failed first load, so the pages appear even
                // without data.
                if (isFirst) {
                    setUpPager();
                }
                enableGraphButtons();
                // No graph refresh follows a failed fetch, so the flags are set here or the
                // indicator could not be hidden.
                daysRefreshCompleted = true;
                monthRefreshCompleted = true;
                yearRefreshCompleted = true;
                hideLoading();
            }
        });
    }

    /**
     * Attaches the pager once the first load has ended, successfully or not.
     */
    private void setUpPager() {
        pager.setAdapter(adapter);

        //3rd - Set the viewpager to the tab layout
        viewPagerTab.setViewPager(pager);

        // With three pages, a limit of two keeps every page alive from any selected page, so the
        // fragment fields stay pointed at live fragments.
        pager.setOffscreenPageLimit(2);
        // The listener is added only after the first load, so page changes before then do not
        // start a totals task.
        pager.addOnPageChangeListener(this);
    }

    /**
     * Decides whether a navigation step needs a new fetch or can reuse the loaded metrics. Going
     * back refetches when the target falls in the year before the loaded one (the year of the
     * earliest loaded date, of which only the last six days are loaded), so the target week, month
     * or year is always wholly loaded. Going forward compares against the last day of the year
     * after the earliest loaded date, and that year is the loaded year.
     */
    private boolean shouldRetrieveFromServer(final LocalDate currentDateToBeDisplayed, final boolean isPrevious) {

        if (isPrevious) {
            // If the loaded range starts December 26 of year Y−1, a backward step that lands
            // anywhere in Y−1 fetches, and one that stays in Y does not.
            return currentDateToBeDisplayed.getYear() == lastKnownDateRetrieved.getYear();
        }

        // With that same start, the bound is December 31 of Y. A forward step to January 5 of Y+1
        // is after it and fetches.
        return currentDateToBeDisplayed.isAfter(getLastDayOfYear(lastKnownDateRetrieved.plusYears(1)));

    }

    private void setUpdatedMetrics(final LocalDate convertedCurrent) {
        // Removing before adding leaves exactly one registration, whether or not setUpPager has
        // already added it, so each page change runs one totals task.
        pager.removeOnPageChangeListener(this);
        pager.addOnPageChangeListener(this);

        // All three pages receive the same converted target date, not each page's own displayed
        // date.
        updateFragmentDate(daysFragment, convertedCurrent);
        updateFragmentDate(monthFragment, convertedCurrent);
        updateFragmentDate(yearFragment, convertedCurrent);
        new TotalAccumulatedAsyncTask(pager.getCurrentItem()).execute();
    }

    private void updateFragmentDate(final GraphFragment fragment, final LocalDate date) {
        // Pages the adapter has not created yet are skipped; they are built later from the
        // displayed-date fields in getItem.
        if (fragment != null) {
            fragment.updateDate(date);
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Totals and button rules both depend on which page is current, so both are recomputed on
        // each page change.
        new TotalAccumulatedAsyncTask(position).execute();
        enableGraphButtons();
    }

    public void onPageScrollStateChanged(int state) {
    }

    private String getActivityTitle(String type) {
        // Any type other than duration or distance gets the calories title, matching the other
        // switches on type.
        switch (type) {
            case DURATION:
                return "Total Run Duration";
            case DISTANCE:
                return "Total Run Distance";
            default:
                return "Total Calories Burnt";
        }
    }

    private void setIcon(final ImageView iv) {

        switch (type) {
            case DURATION:
                iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_run_time));
                break;
            case DISTANCE:
                iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_run_distance));
                break;
            default:
                iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_run_calories));
        }

    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_graph_next:
                // All three flags are cleared so the indicator stays up until each page's refresh
                // event arrives. The reuse path also waits for these events.
                yearRefreshCompleted = false;
                monthRefreshCompleted = false;
                daysRefreshCompleted = false;
                checkOtherDates(false);
                break;
            case R.id.btn_graph_previous:
                yearRefreshCompleted = false;
                monthRefreshCompleted = false;
                daysRefreshCompleted = false;
                checkOtherDates(true);
                break;
            default:
                break;
        }
    }

    private void enableGraphButtons() {
        // Both buttons are evaluated for the current page; a disabled button also gets the faded
        // text color.
        boolean shouldEnableNext = shouldEnableNextButton(), shouldEnablePrevious = shouldEnablePrevButton();
        next.setEnabled(shouldEnableNext);
        previous.setEnabled(shouldEnablePrevious);
        int whiteColor = ContextCompat.getColor(this, R.color.white);
        int fadeColor = ContextCompat.getColor(this, R.color.colorWhiteFade);
        if (shouldEnableNext) {
            next.setTextColor(whiteColor);
        }
        else {
            next.setTextColor(fadeColor);
        }

        if (shouldEnablePrevious) {
            previous.setTextColor(whiteColor);
        }
        else {
            previous.setTextColor(fadeColor);
        }
    }

    private boolean shouldEnableNextButton() {

        int currentPagerItem = pager.getCurrentItem();

        // Each page allows next only while its period ends before the period containing today.
        // Day: the window end is before today. Month: the shown month's last day is before this
        // month's last day. Year: the same check by year end.
        switch (currentPagerItem) {
            case 0:
                return currentDayDisplaying.isBefore(LocalDate.now());
            case 1:
                LocalDate lastDayOfThisMonth = LocalDate.now().dayOfMonth().withMaximumValue();
                return currentMonthDisplaying.dayOfMonth().withMaximumValue().isBefore(lastDayOfThisMonth);
            case 2:
                LocalDate lastDayOfThisYear = getLastDayOfYear(LocalDate.now());
                return getLastDayOfYear(currentYearDisplaying).isBefore(lastDayOfThisYear);
            default:
                return currentMonthDisplaying.monthOfYear().withMaximumValue().isBefore(LocalDate.now().monthOfYear().withMaximumValue());
        }
    }

    private boolean shouldEnablePrevButton() {
        // Previous is allowed only while one more step back stays strictly after this date.
        LocalDate earliestSupportedDate = new LocalDate(2017, 1, 1);

        // The bound is moved into the Buddhist year because the displayed dates it is compared
        // with keep the year as picked.
        if (Utilities.isBuddhistCalendar()) {
            // Express the earliest supported date in the Buddhist calendar year
            earliestSupportedDate = new LocalDate(Utilities.convertGregorianToBuddhistYear(earliestSupportedDate.getYear()), earliestSupportedDate.getMonthOfYear(), earliestSupportedDate.getDayOfMonth());
        }

        int currentPagerItem = pager.getCurrentItem();

        switch (currentPagerItem) {
            case 0:
                // For example, a window ending January 8 of that first year gives January 1, which
                // is not after the bound, so previous is disabled.
                return currentDayDisplaying.minusDays(7).isAfter(earliestSupportedDate);
            case 1:
                // From February 28, one month back is January 28, after the bound, so going back
                // is allowed. From January 31 it is December 31 of the year before, so going back
                // is disabled.
                return currentMonthDisplaying.minusMonths(1).isAfter(earliestSupportedDate);
            case 2:
                return currentYearDisplaying.minusYears(1).isAfter(earliestSupportedDate);
            default:
                return currentMonthDisplaying.minusMonths(1).isAfter(earliestSupportedDate);
        }
    }

    private void checkOtherDates(final boolean isPrevious) {
        // Every navigation click uses the non-first fetch path, which may be answered from the
        // loaded metrics instead of the server.
        getActivityMetricsFromServer(false, isPrevious);
    }

    private LocalDate getCurrentDateToBeDisplayed(final boolean isFirst, final boolean isPrevious) {
        if (isFirst) {
            // The first load targets the day page's date, which is today from onCreate.
            return currentDayDisplaying;
        }
        switch (pager.getCurrentItem()) {
            case MyPagerAdapter.PAGE_DAYS:

                if (isPrevious) {
                    return currentDayDisplaying.minusDays(7);
                }
                // Example: with the window ending three days ago, adding seven days passes today,
                // so the new window ends today instead.
                if (currentDayDisplaying.plusDays(7).isAfter(LocalDate.now())) { //If the next 7 days is after today, then it should update the last day to display
                    return LocalDate.now();
                }
                return currentDayDisplaying.plusDays(7);
            case MyPagerAdapter.PAGE_MONTH:
                if (isPrevious) {
                    // Joda clamps the day when the month is shorter: January 31 plus one month
                    // gives the last day of February. Only the month and year of this date are
                    // used later.
                    return currentMonthDisplaying.minusMonths(1);
                }
                return currentMonthDisplaying.plusMonths(1);
            case MyPagerAdapter.PAGE_YEAR:
                if (isPrevious) {
                    return currentYearDisplaying.minusYears(1);
                }
                // Steps from the stored year date, which is December 31 unless the year page set
                // it directly.
                return currentYearDisplaying.plusYears(1);
            default:
                if (isPrevious) {
                    return currentMonthDisplaying.minusMonths(1);
                }
                return currentMonthDisplaying.plusMonths(1);
        }
    }

    private void setCurrentDateDisplaying(final LocalDate currentDateDisplay) {
        // Stores the target on the current page and derives the other two pages' dates from it, so
        // switching tabs shows the matching period.
        switch (pager.getCurrentItem()) {
            case MyPagerAdapter.PAGE_DAYS:

                // Moving the week also moves the month and year pages to the last days of that
                // week's month and year.
                currentDayDisplaying = currentDateDisplay;

                currentMonthDisplaying = getLastDayOfMonth(currentDateDisplay);

                currentYearDisplaying = getLastDayOfYear(currentDateDisplay);

                break;
            case MyPagerAdapter.PAGE_MONTH:

                // The week page ends on the month's last day, or on today for the current month,
                // so it never reaches into the future.
                currentDayDisplaying = getLastDayOfMonth(currentDateDisplay);

                if (currentDayDisplaying.isAfter(LocalDate.now())) {
                    currentDayDisplaying = LocalDate.now();
                }

                currentMonthDisplaying = currentDateDisplay;
                currentYearDisplaying = getLastDayOfYear(currentDateDisplay);
                break;
            case MyPagerAdapter.PAGE_YEAR:

                // From a year page target of December 31, the week page ends December 31 (or today
                // if sooner), and the month page moves to December of that year.
                currentDayDisplaying = getLastDayOfMonth(currentDateDisplay);

                if (currentDayDisplaying.isAfter(LocalDate.now())) {
                    currentDayDisplaying = LocalDate.now();
                }

                currentMonthDisplaying = getLastDayOfMonth(currentDateDisplay);
                currentYearDisplaying = currentDateDisplay;
                break;
            default:

                currentDayDisplaying = getLastDayOfMonth(currentDateDisplay);
                currentMonthDisplaying = currentDateDisplay;
                currentYearDisplaying = getLastDayOfYear(currentDateDisplay);

                break;
        }
    }

    private void hideLoading() {
        // The indicator is hidden only once all three pages have refreshed, no totals task is
        // running and it is actually shown; otherwise the call does nothing.
        if (daysRefreshCompleted && monthRefreshCompleted && yearRefreshCompleted && isLoading && !isCalculating) {
            ApiProvider.getSharedInstance().hideLoading(this);
            isLoading = false;
        }
    }

    public void showLoading() {
        if (!isLoading) {
            isLoading = true;
            ApiProvider.getSharedInstance().showLoading(this);
        }
    }

    /**
     * Fragments, created once or restored, are kept in the activity fields, so the date updates can reach
     * them without the FragmentManager.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * getPageTitle takes the position modulo 3, so any index maps to one of these titles.
         */
        private final String[] TITLES = {"DAYS", "MONTH", "YEAR"};

        /**
         * These indexes match the graph types passed to GraphFragment.newInstance and the types
         * checked in onGraphDataRefreshCompletedEvent.
         */
        static final int PAGE_DAYS = 0;
        static final int PAGE_MONTH = 1;
        static final int PAGE_YEAR = 2;

        MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position % TITLES.length];
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter returns an already-added fragment when one exists, for example
            // after recreation, without calling getItem. Capturing it here keeps the fields on the
            // fragment actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case PAGE_DAYS:
                    daysFragment = (GraphFragment) fragment;
                    break;
                case PAGE_MONTH:
                    monthFragment = (GraphFragment) fragment;
                    break;
                case PAGE_YEAR:
                    yearFragment = (GraphFragment) fragment;
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case PAGE_DAYS:
                    if (daysFragment == null) {
                        // Each page is built with the screen type, its page index and that page's
                        // displayed date at creation time.
                        daysFragment = GraphFragment.newInstance(type, 0, currentDayDisplaying);
                    }
                    return daysFragment;
                case PAGE_MONTH:
                    if (monthFragment == null) {
                        monthFragment = GraphFragment.newInstance(type, 1, currentMonthDisplaying);
                    }
                    return monthFragment;
                case PAGE_YEAR:
                    if (yearFragment == null) {
                        yearFragment = GraphFragment.newInstance(type, 2, currentYearDisplaying);
                    }
                    return yearFragment;
                default:
                    if (monthFragment == null) {
                        monthFragment = GraphFragment.newInstance(type, 1, currentMonthDisplaying);
                    }
                    return monthFragment;
            }

        }

    }

    /**
     * Carries the five display strings from the background thread to onPostExecute, where the
     * views are set on the main thread.
     */
    private class TextViewsText {
        String dateRange;
        String total1;
        String total2;
        String average;
        String mainTotal;
    }

    /**
     * Computes the totals for one page's period from metrics and the displayed-date fields, then
     * writes them to the summary views.
     */
    private class TotalAccumulatedAsyncTask extends AsyncTask<Void, Void, TextViewsText> {

        int position;

        TotalAccumulatedAsyncTask(final int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            isCalculating = true;
            showLoading();
        }

        @Override
        protected TextViewsText doInBackground(Void... voids) {
            TextViewsText textViews = new TextViewsText();
            // Page 0 is the seven-day window and page 2 the year; any other position is treated as
            // the month.
            switch (position) {
                case 0:
                    getDayTotal(textViews);
                    break;
                case 2:
                    getYearTotal(textViews);
                    break;
                default:
                    getMonthTotal(textViews);
                    break;
            }
            return textViews;
        }

        private void getDayTotal(TextViewsText textViews) {
            mainTotal = 0;
            totalDuration = 0;
            totalDistance = 0;
            totalCaloriesBurnt = 0;

            average = 0;

            LocalDate currentDateDisplaying = currentDayDisplaying;
            LocalDate dayAfterEnd = currentDateDisplaying.plusDays(1);

            LocalDate endDate = currentDateDisplaying;

            LocalDate startDate = endDate.minusDays(6);

            // The bounds are exclusive, so an activity counts when its date is from endDate−6 to
            // endDate. A window ending March 10 counts March 4 to March 10.
            LocalDate oneDayBehind = endDate.minusDays(7);

            textViews.dateRange = startDate.toString() + " - " + currentDateDisplaying.toString();

            for (int i = 0; i < metrics.size(); i++) {
                Metric.ActivitySummaryData metric = metrics.get(i);

                // Only the calendar day of the activity's parsed start time is compared, not its
                // time of day.
                LocalDate activityDate = LocalDate.fromDateFields(Utilities.parseDate(metric.attributes.activity.start_at));

                if (activityDate.isAfter(oneDayBehind) && activityDate.isBefore(dayAfterEnd)) {
                    // Duration strings are summed as minutes, the unit MinuteToTimeFormat formats
                    // back below.
                    totalDuration += Utilities.timeStringToMinute(metric.attributes.duration);
                    totalDistance += metric.attributes.distance;
                    totalCaloriesBurnt += metric.attributes.caloriesBurnt;
                }
            }

            switch (type) {
                case DURATION:
                    mainTotal = totalDuration;
                    // Divides by all seven days whether or not each had an activity; 420 minutes
                    // gives an average of 60.
                    average = mainTotal / 7;
                    textViews.total1 = Utilities.distanceUnitConversion(GraphActivity.this, totalDistance, true, true);
                    // Calories are cut to a whole number for display, and durations are cut to
                    // whole minutes through the long cast.
                    textViews.total2 = String.valueOf((int) totalCaloriesBurnt);
                    textViews.average = Utilities.MinuteToTimeFormat((long) average);
                    textViews.mainTotal = Utilities.MinuteToTimeFormat((long) mainTotal);
                    break;
                case DISTANCE:
                    mainTotal = totalDistance;
                    average = mainTotal / 7;
                    textViews.total1 = Utilities.MinuteToTimeFormat((long) totalDuration);
                    textViews.total2 = String.valueOf((int) totalCaloriesBurnt);
                    textViews.average = Utilities.distanceUnitConversion(GraphActivity.this, average, true, true);
                    textViews.mainTotal = Utilities.distanceUnitConversion(GraphActivity.this, mainTotal, true, true);
                    break;
                default:
                    mainTotal = totalCaloriesBurnt;
                    average = mainTotal / 7;
                    textViews.total1 = Utilities.MinuteToTimeFormat((long) totalDuration);
                    textViews.total2 = Utilities.distanceUnitConversion(GraphActivity.this, totalDistance, true, true);
                    textViews.average = String.valueOf((int) average);
                    textViews.mainTotal = String.valueOf((int) mainTotal);
            }

        }

        private void getMonthTotal(TextViewsText textViews) {
            mainTotal = 0;
            totalDuration = 0;
            totalDistance = 0;
            totalCaloriesBurnt = 0;

            LocalDate firstDayOfMonth = currentMonthDisplaying.withDayOfMonth(1);

            // The day before the 1st and the 1st of the next month bound the month exclusively, so
            // every day of the shown month counts.
            LocalDate oneDayBehind = firstDayOfMonth.minusDays(1);

            LocalDate firstDayOfNextMonth = currentMonthDisplaying.plusMonths(1).withDayOfMonth(1);

            // The range runs to the month's last day even when that is after today.
            textViews.dateRange = firstDayOfMonth.toString() + " - " + currentMonthDisplaying.dayOfMonth().withMaximumValue().toString();

            for (int i = 0; i < metrics.size(); i++) {
                Metric.Attributes metric = metrics.get(i).attributes;

                LocalDate activityDate = LocalDate.fromDateFields(Utilities.parseDate(metric.activity.start_at));

                if (activityDate.isAfter(oneDayBehind) && activityDate.isBefore(firstDayOfNextMonth)) {
                    totalDuration += Utilities.timeStringToMinute(metric.duration);
                    totalDistance += metric.distance;
                    totalCaloriesBurnt += metric.caloriesBurnt;
                }
            }

            switch (type) {
                case DURATION:
                    // Example: 620 minutes in a 31-day month gives an average of 20 minutes.
                    mainTotal = totalDuration;
                    // Divides by the days of the shown month, 28 to 31.
                    average = mainTotal / currentMonthDisplaying.dayOfMonth().getMaximumValue();
                    textViews.total1 = Utilities.distanceUnitConversion(GraphActivity.this, totalDistance, true, true);
                    textViews.total2 = String.valueOf((int) totalCaloriesBurnt);
                    textViews.average = Utilities.MinuteToTimeFormat((long) average);
                    textViews.mainTotal = Utilities.MinuteToTimeFormat((long) mainTotal);
                    break;
                case DISTANCE:
                    mainTotal = totalDistance;
                    average = mainTotal / currentMonthDisplaying.dayOfMonth().getMaximumValue();
                    textViews.total1 = Utilities.MinuteToTimeFormat((long) totalDuration);
                    textViews.total2 = String.valueOf((int) totalCaloriesBurnt);
                    textViews.average = Utilities.distanceUnitConversion(GraphActivity.this, average, true, true);
                    textViews.mainTotal = Utilities.distanceUnitConversion(GraphActivity.this, mainTotal, true, true);
                    break;
                default:
                    mainTotal = totalCaloriesBurnt;
                    average = mainTotal / currentMonthDisplaying.dayOfMonth().getMaximumValue();
                    textViews.total1 = Utilities.MinuteToTimeFormat((long) totalDuration);
                    textViews.total2 = Utilities.distanceUnitConversion(GraphActivity.this, totalDistance, true, true);
                    textViews.average = String.valueOf((int) average);
                    textViews.mainTotal = String.valueOf((int) mainTotal);
            }
        }

        private void getYearTotal(TextViewsText textViews) {
            mainTotal = 0;
            totalDuration = 0;
            totalDistance = 0;
            totalCaloriesBurnt = 0;

            LocalDate firstDayOfYear = currentYearDisplaying.withDayOfYear(1);

            // Exclusive bounds as in the month case, covering January 1 to December 31 of the
            // shown year.
            LocalDate oneDayBehind = firstDayOfYear.minusDays(1);

            LocalDate firstDayOfNextYear = currentYearDisplaying.plusYears(1).withDayOfYear(1);

            LocalDate lastDayOfYear = getLastDayOfYear(currentYearDisplaying);

            textViews.dateRange = firstDayOfYear.toString() + " - " + lastDayOfYear.toString();

            for (int i = 0; i < metrics.size(); i++) {
                Metric.Attributes metric = metrics.get(i).attributes;

                LocalDate activityDate = LocalDate.fromDateFields(Utilities.parseDate(metric.activity.start_at));

                if (activityDate.isAfter(oneDayBehind) && activityDate.isBefore(firstDayOfNextYear)) {
                    totalDuration += Utilities.timeStringToMinute(metric.duration);
                    totalDistance += metric.distance;
                    totalCaloriesBurnt += metric.caloriesBurnt;
                }
            }

            switch (type) {
                case DURATION:
                    // Example: a total of 732 in a leap year gives an average of 2.
                    mainTotal = totalDuration;
                    // Divides by the days of the shown year, 366 in leap years.
                    average = mainTotal / currentYearDisplaying.dayOfYear().getMaximumValue();
                    textViews.total1 = Utilities.distanceUnitConversion(GraphActivity.this, totalDistance, true, true);
                    textViews.total2 = String.valueOf((int) totalCaloriesBurnt);
                    textViews.average = Utilities.MinuteToTimeFormat((long) average);
                    textViews.mainTotal = Utilities.MinuteToTimeFormat((long) mainTotal);
                    break;
                case DISTANCE:
                    mainTotal = totalDistance;
                    average = mainTotal / currentYearDisplaying.dayOfYear().getMaximumValue();
                    textViews.total1 = Utilities.MinuteToTimeFormat((long) totalDuration);
                    textViews.total2 = String.valueOf((int) totalCaloriesBurnt);
                    textViews.average = Utilities.distanceUnitConversion(GraphActivity.this, average, true, true);
                    textViews.mainTotal = Utilities.distanceUnitConversion(GraphActivity.this, mainTotal, true, true);
                    break;
                default:
                    mainTotal = totalCaloriesBurnt;
                    average = mainTotal / currentYearDisplaying.dayOfYear().getMaximumValue();
                    textViews.total1 = Utilities.MinuteToTimeFormat((long) totalDuration);
                    textViews.total2 = Utilities.distanceUnitConversion(GraphActivity.this, totalDistance, true, true);
                    textViews.average = String.valueOf((int) average);
                    textViews.mainTotal = String.valueOf((int) mainTotal);
            }
        }

        @Override
        protected void onPostExecute(TextViewsText textViews) {
            // Cleared before hideLoading so the indicator can close if all pages have already
            // reported back.
            isCalculating = false;

            dateRangeTV.setText(textViews.dateRange);

            total1TV.setText(textViews.total1);
            total2TV.setText(textViews.total2);

            averageTV.setText(textViews.average);
            totalAccumulatedTV.setText(textViews.mainTotal);

            hideLoading();
        }

    }

    /**
     * Declares updateDate(LocalDate), the same call this activity makes on each GraphFragment when
     * the shown date changes.
     */
    public interface GraphActivityMessenger {
        void updateDate(LocalDate newDate);
    }

}
