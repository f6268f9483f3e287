/*
 * Draws one circular DecoView gauge, cast to EventProgressActivity as its host, and chosen by the
 * type argument. TIME fills the ring with the share of the event window that has passed and runs a
 * per-second countdown to its end. TO_COMPLETE and COMPLETED fill it with the step or distance
 * progress. newInstance packs the event, progress and type into the arguments, and onCreateView
 * reads them back. Each branch then calls createTracks before adding an animated DecoEvent,
 * because that event targets the progress series index createTracks records. The countdown timer
 * is cancelled in onDestroyView.
 */
package com.solvelio.android.ui.event.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solvelio.android.R;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.BiibEvent;
import com.solvelio.android.model.UserEventProgress;
import com.solvelio.android.ui.event.activity.EventProgressActivity;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CircleIndicatorFragment extends Fragment {

    private static final String EVENT = "event";
    private static final String EVENT_TEAM = "eventTeam";
    private static final String TYPE = "type";

    /**
     * Values of the type argument that onCreateView switches on. Any other value draws no progress
     * track.
     */
    public static final int TIME = 1;
    public static final int TO_COMPLETE = 2;
    public static final int COMPLETED = 3;

    private DecoView circleProgressView;
    private TextView countdownTV;
    /**
     * Written on every countdown tick; it picks the modulus for the hours: one day while more than
     * 48 hours remain, two days otherwise.
     */
    private int daysMultiplier;
    /**
     * Set by createTracks and read by each addEvent call, so createTracks must run first.
     */
    private int mSeries1Index;
    private CountDownTimer countDownTimer;
    public CircleIndicatorFragment() {

    }

    /**
     * All three values go into the fragment arguments, so they are available again when the
     * fragment is recreated.
     */
    public static CircleIndicatorFragment newInstance(BiibEvent event, UserEventProgress progress, int type) {
        CircleIndicatorFragment fragment = new CircleIndicatorFragment();
        Bundle args = new Bundle();
        args.putSerializable(EVENT, event);
        args.putSerializable(EVENT_TEAM, progress);
        args.putInt(TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_circle_indicator, container, false);
        EventProgressActivity parentActivity = (EventProgressActivity) getActivity();
        BiibEvent event =  (BiibEvent) getArguments().getSerializable(EVENT);
        UserEventProgress progress = (UserEventProgress) getArguments().getSerializable(EVENT_TEAM);
        int showType = getArguments().getInt(TYPE);

        circleProgressView = (DecoView) rootView.findViewById(R.id.circleProgressView);
        TextView valueTV = (TextView) rootView.findViewById(R.id.valueTV);
        TextView valueTitleTV = (TextView) rootView.findViewById(R.id.valueTitleTV);
        countdownTV = (TextView) rootView.findViewById(R.id.countdownTV);

        // Both dates are parsed before the isAdded check below, so a missing attributes object
        // fails here even if the fragment is detached.
        DateTime startTime = Utilities.jodaParseDate(event.attributes.start_at);
        DateTime endTime = Utilities.jodaParseDate(event.attributes.end_at);
        // The time from now to the event end; it drives both the days label and the countdown.
        Duration duration = new Duration(DateTime.now(), endTime);

        // Without an attached host, the getContext and getString calls below could not resolve
        // resources, so the bare view is returned.
        if (!isAdded()) {
            return rootView;
        }

        if (showType == TIME) { //Run
            createTracks(new DecelerateInterpolator(), ContextCompat.getColor(getContext(), R.color.color_time_run));

            //Progress Track
            float percent = -1 * ((endTime.getMillis() - DateTime.now().getMillis()) * 100 / (endTime.getMillis() - startTime.getMillis()) - 100);
            circleProgressView.addEvent(new DecoEvent.Builder(percent)
                    .setIndex(mSeries1Index)
                    .setDelay(1000)
                    .setDuration(3000)
                    .build());


            int hour = duration.toStandardHours().getHours();
            duration.toStandardDays().getDays();
            // At 48 hours or more, whole days are shown in valueTV. Below that, the value labels
            // are hidden and the countdown's hours carry the full remainder.
            if (hour >= 48) {
                valueTV.setVisibility(View.VISIBLE);
                valueTitleTV.setVisibility(View.VISIBLE);
                valueTV.setText(String.valueOf(duration.toStandardDays().getDays()));
                valueTitleTV.setText("days");
            } else {
                valueTV.setVisibility(View.GONE);
                valueTitleTV.setVisibility(View.GONE);
            }

            valueTV.setTextColor(ContextCompat.getColor(getContext(), R.color.color_time_run));

            //Countdown
            countDownTimer = new CountDownTimer(duration.getMillis(), 1000) {
                StringBuilder time = new StringBuilder();
                @Override
                public void onFinish() {
                    countdownTV.setText("00:00:00");
                }
                @Override
                public void onTick(long millisUntilFinished) {
                    time.setLength(0);

                    if (millisUntilFinished > 172800000L) {
                        daysMultiplier = 1;
                    } else {
                        daysMultiplier = 2;
                    }

                    // With more than 48 hours left, the modulus is one day, so the hours read 0–23
                    // next to the days label. Otherwise it is two days, so 30 hours left prints
                    // "30h 00m 00s".
                    millisUntilFinished = millisUntilFinished % (daysMultiplier * 86400000L);

                    long hours = millisUntilFinished / (60 * 60 * 1000);
                    millisUntilFinished = millisUntilFinished % (60 * 60 * 1000);

                    long minutes = millisUntilFinished / (60 * 1000);
                    millisUntilFinished = millisUntilFinished % (60 * 1000);

                    long seconds = millisUntilFinished / 1000;

                    time.append(String.format(Locale.getDefault(), "%02dh %02dm %02ds", hours, minutes, seconds));

                    countdownTV.setText(time.toString());
                }
            }.start();

        } else {
            String progressString ="";
            String valueString = "";
            String titleString = "";
            float progressPercent = 0.0f;

            if (progress != null && progress.progress != null) {
                if ("StepEvent".equalsIgnoreCase(event.attributes.type)) { //Step

                    // The goal is completed steps plus any non-negative steps still to do, with a
                    // negative value counted as zero. For example, 3000 completed and 7000 to go
                    // gives 30%, while a negative to-do value gives 100%.
                    long remaining = progress.progress.completed_steps + (progress.progress.to_complete_steps >= 0 ? progress.progress.to_complete_steps : 0);

                    progressString = Utilities.formatWithThousandsSeparator(progress.progress.to_complete_steps >= 0 ? progress.progress.to_complete_steps : 0);
                    valueString = Utilities.formatWithThousandsSeparator(progress.progress.completed_steps);
                    titleString = getString(R.string.text_steps);
                    progressPercent = ( progress.progress.completed_steps + 0.0f) / remaining * 100.0f ;

                } else { //Distance

                    float completedSteps = progress.progress.completed_distance;
                    float toCompleteSteps = progress.progress.to_complete_distance;

                    progressString = Utilities.distanceUnitConversion(getContext(), toCompleteSteps, false, false);
                    titleString = Utilities.getDistanceUnit(getContext(), true);
                    valueString = Utilities.distanceUnitConversion(getContext(), completedSteps, false, false);
                    // Distance progress is completed divided by (completed + to complete); the
                    // values are not clamped.
                    progressPercent = (float) completedSteps / (completedSteps + toCompleteSteps) * 100.0f;

                }
            }
            // TO_COMPLETE shows the amount still to do, and COMPLETED shows the amount done; both
            // hide the countdown and use the same percentage.
            if (showType == TO_COMPLETE) { //To complete

                createTracks(new DecelerateInterpolator(), ContextCompat.getColor(getContext(), R.color.colorTurquoise));

                //Progress Track
                circleProgressView.addEvent(new DecoEvent.Builder(progressPercent)
                        .setIndex(mSeries1Index)
                        .setDelay(1000)
                        .setDuration(3000)
                        .build());

                valueTV.setText(progressString);
                valueTV.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTurquoise));

                valueTitleTV.setText(titleString);
                countdownTV.setVisibility(View.GONE);

            } else if (showType == COMPLETED) { //Completed
                createTracks(new DecelerateInterpolator(), ContextCompat.getColor(getContext(), R.color.colorGreen));

                //Progress Track
                circleProgressView.addEvent(new DecoEvent.Builder(progressPercent)
                        .setIndex(mSeries1Index)
                        .setDelay(1000)
                        .setDuration(3000)
                        .build());
                valueTV.setText(valueString);
                valueTV.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGreen));
                valueTitleTV.setText(titleString);
                countdownTV.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * Clears any earlier series, then adds a full background ring. It then adds an empty progress
     * ring whose index is kept in mSeries1Index for later animation events.
     */
    private void createTracks(Interpolator interpolator, int lineColor) {
        //Clear previous series
        circleProgressView.deleteAll();

        //Background Track
        SeriesItem seriesItem = new SeriesItem.Builder(ContextCompat.getColor(getContext(), R.color.colorPrimaryBackground))
                .setRange(0, 100, 100)
                .setLineWidth(getDimension(10))
                .build();

        circleProgressView.addSeries(seriesItem);

        //Progress track
        SeriesItem series1Item = new SeriesItem.Builder(lineColor)
                .setRange(0, 100, 0)
                .setInterpolator(interpolator)
                .setLineWidth(getDimension(10))
                .setSpinDuration(1500)
                .setSpinClockwise(true)
                .build();

        mSeries1Index = circleProgressView.addSeries(series1Item);
    }

    /**
     * Converts density-independent pixels to pixels for this display; for example, 10 dp at
     * density 2.0 becomes 20 px.
     */
    protected float getDimension(float radius) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, getResources().getDisplayMetrics());
    }
}
