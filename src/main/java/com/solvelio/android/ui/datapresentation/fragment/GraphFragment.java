/*
 * Plots one activity metric as a dot graph over a window chosen by range: 0 is the seven days
 * ending at the current date, 1 its calendar month, and 2 its calendar year by month. onCreateView
 * reads type, range and date from the arguments that newInstance stores, styles the graph view and
 * calls setGraphData. setGraphData sets labels and value format and hands a copy of the host
 * activity's metric list to a ProcessGraphData task. That task sums values per day or per month
 * off the main thread and builds the graph back on it; the graph's onViewAdded callback then posts
 * a GraphDataRefreshCompletedEvent. updateDate rebuilds only when the new date falls in another
 * window, and otherwise posts that event at once.
 */
package com.solvelio.android.ui.datapresentation.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.sellera.neondot.DotGraphView;
import com.sellera.neondot.DotGraphViewAddedListener;
import com.sellera.neondot.GraphData;
import com.solvelio.android.R;
import com.solvelio.android.event.GraphDataRefreshCompletedEvent;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.Metric;
import com.solvelio.android.ui.datapresentation.GraphActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.LocalDate;

public class GraphFragment extends Fragment implements GraphActivity.GraphActivityMessenger,
        DotGraphViewAddedListener {

    /**
     * Argument keys shared by newInstance and onCreateView; both must use the same strings or the
     * fragment reads null or zero defaults.
     */
    private static final String TYPE = "type";
    private static final String RANGE = "range";
    private static final String CURRENT = "current";
    /**
     * Host activity, set in onCreateView; setGraphData does nothing while it is null, and its
     * metrics list is the data source.
     */
    GraphActivity activity;
    DotGraphView dotGraphView;
    /**
     * Window selector: 0 week, 1 month, 2 year; updateDate and the labels treat every other value
     * as a year, but updateGraphData produces no points for it.
     */
    int range;
    String type;
    /**
     * Anchor date of the shown window; replaced by refreshGraph and compared against in
     * updateDate.
     */
    LocalDate current;
    
    /**
     * Stores the inputs in the arguments Bundle, which the framework keeps across fragment
     * recreation; the Joda LocalDate goes in as a Serializable and is cast back in onCreateView.
     */
    public static GraphFragment newInstance(String type, int range, LocalDate current){
        GraphFragment fragment = new GraphFragment();
        Bundle args = new Bundle();
        args.putString(TYPE, type);
        args.putInt(RANGE, range);
        args.putSerializable(CURRENT, current);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.first_frag, container, false);
        // The cast requires the host to be a GraphActivity, otherwise it throws
        // ClassCastException.
        activity = (GraphActivity) getActivity();
        type = getArguments().getString(TYPE);
        range = getArguments().getInt(RANGE);
        current = (LocalDate) getArguments().getSerializable(CURRENT);
        dotGraphView = view.findViewById(R.id.dotGraphView);
        dotGraphView.setMaxDot(15);
        // Each color resource is turned into a hex string for the graph view; an opaque 0xFF3366CC
        // becomes "#ff3366cc".
        dotGraphView.setPrimaryColor("#"
                + Integer.toHexString(ContextCompat.getColor(getContext(), R.color.graph_primary)));
        dotGraphView.setTopColor("#"
                + Integer.toHexString(ContextCompat.getColor(getContext(), R.color.graph_top)));
        dotGraphView.setLineColor("#"
                + Integer.toHexString(ContextCompat.getColor(getContext(), R.color.graph_line)));
        dotGraphView.setXAxisTextColor("#"
                + Integer.toHexString(ContextCompat.getColor(getContext(), R.color.graph_label)));
        dotGraphView.setAnimation(true);
        // Runs after type, range and current are read, since setGraphData and the label setup use
        // these fields.
        setGraphData(type, range, current);

        return view;
    }

    /**
     * The list copy is taken on the main thread, so later changes to the activity's list do not
     * reach the task while it iterates; the parameters feed the task, while setDotGraphViewValues
     * reads the fields, which hold the same values at both call sites.
     */
    private void setGraphData(String type, int range, LocalDate current){
        if(activity!=null){
            setDotGraphViewValues();
            ArrayList<Metric.ActivitySummaryData> metrics = new ArrayList<>(activity.metrics);
            GraphDataProcessingObject graphDataProcessingObject =
                    new GraphDataProcessingObject(type, range, current, metrics);
            new ProcessGraphData().execute(graphDataProcessingObject);
        }
    }

    /**
     * Configures range, axis labels and a format code per type: distance also gets the unit saved
     * under "distanceUnit", duration and distance each have their own code, and every other type
     * uses 0. type must not be null, as a switch on a null String throws NullPointerException.
     */
    private void setDotGraphViewValues(){
        dotGraphView.setRangeType(range);
        setDotGraphViewLabels();
        switch(type){
            case "distance":
                dotGraphView.setDistanceFormat(SPManager.getString(getContext(), "distanceUnit"));
                dotGraphView.setFormatValue(2);
                break;
            case "duration":
                dotGraphView.setFormatValue(1);
                break;
            default:
                dotGraphView.setFormatValue(0);
                break;
        }
    }

    /**
     * Called through GraphActivityMessenger with the newly selected date. Only a date in a
     * different window triggers a rebuild; otherwise the completion event is posted directly, so
     * it is still sent even though nothing is rebuilt. With range 1, moving from the 3rd to the
     * 20th of the same month posts the event and keeps the graph.
     */
    @Override
    public void updateDate(LocalDate localDate) {
        switch (range) {
            case 0:
                // Week view compares exact days, so any other date rebuilds even if it lies in the
                // displayed week.
                if(!localDate.equals(current)){
                    refreshGraph(localDate);
                }else {
                    EventBus.getDefault().post(new GraphDataRefreshCompletedEvent(range));
                }
                break;
            case 1:
                // Rebuilt when the month or its year changes.
                if(!localDate.withDayOfMonth(1).equals(current.withDayOfMonth(1))){
                    refreshGraph(localDate);
                }else
                    EventBus.getDefault().post(new GraphDataRefreshCompletedEvent(range));
                break;

            default:
                // Year view and any other range: only a change of year rebuilds.
                if(localDate.getYear() != current.getYear()){
                    refreshGraph(localDate);
                }else
                    EventBus.getDefault().post(new GraphDataRefreshCompletedEvent(range));
                break;

        }

    }

    /**
     * Sets the first x-axis label to match the window start: six days before current for the week,
     * day 1 for the month with setSkipXLabel(2), and January of current's year for the rest,
     * keeping current's day of month.
     */
    private void setDotGraphViewLabels() {
        switch (range) {
            case 0:
                dotGraphView.setLabelStart(current.minusDays(6));
                break;
            case 1:
                dotGraphView.setLabelStart(current.withDayOfMonth(1));
                dotGraphView.setSkipXLabel(2);
                break;

            default:
                dotGraphView.setLabelStart(current.withMonthOfYear(1));
                break;
        }
    }

    /**
     * current is replaced before setGraphData so both the labels and later updateDate comparisons
     * use the new date.
     */
    private void refreshGraph(LocalDate localDate) {
        current = localDate;
        setGraphData(type, range, current);
    }

    /**
     * Callback from the graph view, which receives this fragment as its listener in the build call
     * of onPostExecute.
     */
    @Override
    public void onViewAdded() {
        EventBus.getDefault().post(new GraphDataRefreshCompletedEvent(range));
    }

    /**
     * Snapshot of the task inputs taken when the task starts, so the background work reads these
     * values rather than fragment fields that refreshGraph may change meanwhile.
     */
    private class GraphDataProcessingObject{
        String type;
        int range;
        LocalDate current;
        List<Metric.ActivitySummaryData> metrics;

        GraphDataProcessingObject(String type, int range, LocalDate current, List<Metric.ActivitySummaryData> metrics) {
            this.type = type;
            this.range = range;
            this.current = current;
            this.metrics = metrics;
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread;
     * each setGraphData call starts a new task, and each finished task builds the graph with its
     * own result.
     */
    private class ProcessGraphData extends AsyncTask<GraphDataProcessingObject, Void, ArrayList<GraphData>>{

        @Override
        protected void onPreExecute() {
            // Asks the host to show its loading state before the work starts.
            if(activity != null)
                activity.showLoading();
        }

        @Override
        protected ArrayList<GraphData> doInBackground(GraphDataProcessingObject... graphDataProcessingObjects) {
            ArrayList<GraphData> data = new ArrayList<>();
            // Every branch of updateGraphData clears data first, so with several inputs only the
            // last one's points remain; setGraphData passes just one.
            for(GraphDataProcessingObject object: graphDataProcessingObjects){
                updateGraphData(object, data);
            }

            return data;
        }

        @Override
        protected void onPostExecute(ArrayList<GraphData> data) {
            // Hands the finished list to the graph on the main thread.
            dotGraphView.build(data, GraphFragment.this);
        }


        /**
         * Each metric type and range follows the same two passes. The first sums every activity's
         * value into a bucket keyed by calendar day, or by month number for the year view. The
         * second walks each day or month of the window, appending one GraphData, with 0 where
         * nothing was recorded. A range outside 0–2 leaves data empty.
         */
        private void updateGraphData(GraphDataProcessingObject object, ArrayList<GraphData> data){
            List<Metric.ActivitySummaryData> metrics = object.metrics;
            String type = object.type;
            int range = object.range;
            LocalDate current = object.current;
            float value = 0;
            Metric.Attributes metricAt;
            LocalDate latest;
            // LocalDate has value equality, so activities on the same calendar day land in one
            // bucket; a fresh map per call keeps earlier runs out.
            HashMap<LocalDate, Float> graphPoints = new HashMap<>();
            switch (type) {
                case "duration":
                    data.clear();
                    if (range == 0) {
                        // Week window: start six days back, end exclusive the day after, giving
                        // seven points with current last; current on the 10th yields the 4th to
                        // the 10th.
                        LocalDate end = current.plusDays(1);
                        LocalDate start = current.minusDays(6);
                        // Activities outside the window still get buckets, but the walk below
                        // never reads them; two runs on one day with durations converting to 30
                        // and 45 add to 75.
                        for (int i = 0; i < metrics.size(); i++) {
                            Metric.Attributes metricAtt = metrics.get(i).attributes;
                            // fromDateFields takes the day from the parsed Date's fields in the
                            // default time zone, so the bucket is the local calendar day of
                            // start_at.
                            latest = LocalDate.fromDateFields(
                                    Utilities.parseDate(metricAtt.activity.start_at));
                            if (graphPoints.containsKey(latest)) {
                                value = (float) graphPoints.get(latest);
                            } else
                                value = 0;
                            value = value + Utilities.timeStringToMinute(metricAtt.duration);
                            graphPoints.put(latest, value);
                        }

                        // The walk covers every day in the window, including empty ones, so the
                        // point count depends only on the window and not on the data.
                        while(start.isBefore(end)){
                            if(graphPoints.containsKey(start))
                                value = graphPoints.get(start);
                            else
                                value = 0;
                            data.add(new GraphData(value, start.toDate()));
                            start = start.plusDays(1);
                        }
                    } else if (range == 1) {

                        // Month window: day 1 of current's month up to day 1 of the next,
                        // exclusive, so a 30-day month gives 30 points.
                        LocalDate end = current.withDayOfMonth(1).plusMonths(1);
                        LocalDate start = current.withDayOfMonth(1);
                        for (int i = 0; i < metrics.size(); i++) {
                            Metric.Attributes metricAtt = metrics.get(i).attributes;
                            latest = LocalDate.fromDateFields(
                                    Utilities.parseDate(metricAtt.activity.start_at));
                            if (graphPoints.containsKey(latest)) {
                                value = graphPoints.get(latest);
                            } else
                                value = 0;
                            value = value + Utilities.timeStringToMinute(metricAtt.duration);
                            graphPoints.put(latest, value);
                        }

                        while(start.isBefore(end)){
                            if(graphPoints.containsKey(start))
                                value = graphPoints.get(start);
                            else
                                value = 0;
                            data.add(new GraphData(value, start.toDate()));
                            start = start.plusDays(1);
                        }

                    } else if(range == 2) {
                        // Year window steps by month from January 1 of current's year, giving
                        // twelve points, each dated on the first of its month.
                        LocalDate end = current.withDayOfYear(1).plusYears(1);
                        LocalDate start = current.withDayOfYear(1);
                        // Keyed by month number; runs of other years (the late December days
                        // fetched before the year) are left out.
                        SparseArray<Float> graphPointsM = new SparseArray<>();
                        for (int i = 0; i < metrics.size(); i++) {
                            Metric.Attributes metricAtt = metrics.get(i).attributes;
                            latest = LocalDate.fromDateFields(
                                    Utilities.parseDate(metricAtt.activity.start_at));
                            if (latest.getYear() != current.getYear()) continue;
                            int month = latest.getMonthOfYear();
                            // A month with no entry reads as 0 from the SparseArray default.
                            float val = graphPointsM.get(month, (float)0);
                            val = val + Utilities.timeStringToMinute(metricAtt.duration);
                            graphPointsM.put(month, val);
                        }

                        while(start.isBefore(end)){
                            int month = start.getMonthOfYear();
                            float val = graphPointsM.get(month, (float)0);
                            data.add(new GraphData(val, start.toDate()));
                            start = start.plusMonths(1);
                        }

                    }
                    break;
                // Same windows and bucketing as duration, but sums the raw distance field, whose
                // unit label comes from setDistanceFormat.
                case "distance":
                    data.clear();
                    if (range == 0) {
                        LocalDate end = current.plusDays(1);
                        LocalDate start = current.minusDays(6);
                        for (int i = 0; i < metrics.size(); i++) {
                            Metric.Attributes metricAtt = metrics.get(i).attributes;
                            latest = LocalDate.fromDateFields(
                                    Utilities.parseDate(metricAtt.activity.start_at));
                            if (graphPoints.containsKey(latest)) {
                                value = graphPoints.get(latest);
                            } else
                                value = 0;
                            value = value + metricAtt.distance;
                            graphPoints.put(latest, value);
                        }

                        while(start.isBefore(end)){
                            if(graphPoints.containsKey(start))
                                value = graphPoints.get(start);
                            else
                                value = 0;
                            data.add(new GraphData(value, start.toDate()));
                            start = start.plusDays(1);
                        }

                    } else if (range == 1) {

                        LocalDate end = current.withDayOfMonth(1).plusMonths(1);
                        LocalDate start = current.withDayOfMonth(1);
                        for (int i = 0; i < metrics.size(); i++) {
                            Metric.Attributes metricAtt = metrics.get(i).attributes;
                            latest = LocalDate.fromDateFields(
                                    Utilities.parseDate(metricAtt.activity.start_at));
                            if (graphPoints.containsKey(latest)) {
                                value = graphPoints.get(latest);
                            } else
                                value = 0;
                            value = value + metricAtt.distance;
                            graphPoints.put(latest, value);
                        }

                        while(start.isBefore(end)){
                            if(graphPoints.containsKey(start))
                                value = graphPoints.get(start);
                            else
                                value = 0;
                            data.add(new GraphData(value, start.toDate()));
                            start = start.plusDays(1);
                        }

                    } else if(range == 2) {
                        LocalDate end = current.withDayOfYear(1).plusYears(1);
                        LocalDate start = current.withDayOfYear(1);
                        SparseArray<Float> graphPointsM = new SparseArray<>();
                        for (int i = 0; i < metrics.size(); i++) {
                            Metric.Attributes metricAtt = metrics.get(i).attributes;
                            latest = LocalDate.fromDateFields(
                                    Utilities.parseDate(metricAtt.activity.start_at));
                            if (latest.getYear() != current.getYear()) continue;
                            int month = latest.getMonthOfYear();
                            float val = graphPointsM.get(month, (float)0);
                            val = val + metricAtt.distance;
                            graphPointsM.put(month, val);
                        }

                        while (start.isBefore(end)) {
                            int month = start.getMonthOfYear();
                            float val = graphPointsM.get(month, (float) 0);
                            data.add(new GraphData(val, start.toDate()));
                            start = start.plusMonths(1);
                        }
                    }
                    break;
                // Every type other than duration and distance sums caloriesBurnt, with the same
                // windows as above.
                default:
                    data.clear();
                    if (range == 0) {
                        LocalDate end = current.plusDays(1);
                        LocalDate start = current.minusDays(6);
                        for (int i = 0; i < metrics.size(); i++) {
                            metricAt = metrics.get(i).attributes;
                            latest = LocalDate.fromDateFields(
                                    Utilities.parseDate(metricAt.activity.start_at));
                            if (graphPoints.containsKey(latest)) {
                                value = graphPoints.get(latest);
                            } else
                                value = 0;
                            value = value + metricAt.caloriesBurnt;
                            graphPoints.put(latest, value);
                        }

                        while(start.isBefore(end)){
                            if(graphPoints.containsKey(start))
                                value = graphPoints.get(start);
                            else
                                value = 0;
                            data.add(new GraphData(value, start.toDate()));
                            start = start.plusDays(1);
                        }

                    } else if (range == 1) {

                        LocalDate end = current.withDayOfMonth(1).plusMonths(1);
                        LocalDate start = current.withDayOfMonth(1);
                        for (int i = 0; i < metrics.size(); i++) {
                            Metric.Attributes metricAtt = metrics.get(i).attributes;
                            latest = LocalDate.fromDateFields(
                                    Utilities.parseDate(metricAtt.activity.start_at));
                            if (graphPoints.containsKey(latest)) {
                                value = graphPoints.get(latest);
                            } else
                                value = 0;
                            value = value + metricAtt.caloriesBurnt;
                            graphPoints.put(latest, value);
                        }

                        while(start.isBefore(end)){
                            if(graphPoints.containsKey(start))
                                value = graphPoints.get(start);
                            else
                                value = 0;
                            data.add(new GraphData(value, start.toDate()));
                            start = start.plusDays(1);
                        }

                    } else if(range == 2) {
                        LocalDate end = current.withDayOfYear(1).plusYears(1);
                        LocalDate start = current.withDayOfYear(1);
                        SparseArray<Float> graphPointsM = new SparseArray<>();
                        for (int i = 0; i < metrics.size(); i++) {
                            Metric.Attributes metricAtt = metrics.get(i).attributes;
                            latest = LocalDate.fromDateFields(
                                    Utilities.parseDate(metricAtt.activity.start_at));
                            // As in the other year views, activities from other years are skipped,
                            // otherwise their month number would add into this year's months.
                            if (latest.getYear() != current.getYear()) continue;
                            int month = latest.getMonthOfYear();
                            float val = graphPointsM.get(month, (float)0);
                            val = val + metricAtt.caloriesBurnt;
                            graphPointsM.put(month, val);
                        }

                        while(start.isBefore(end)){
                            int month = start.getMonthOfYear();
                            float val = graphPointsM.get(month, (float)0);
                            data.add(new GraphData(val, start.toDate()));
                            start = start.plusMonths(1);
                        }

                    }
            }
        }

    }
}
