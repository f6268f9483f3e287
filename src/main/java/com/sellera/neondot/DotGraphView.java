/*
 * Draws a column chart in which each data value becomes a stack of dots in its own DotsView
 * column. Seven horizontal guide lines sit behind the columns, a row of date labels sits below,
 * and the largest value is printed above its column. build is the entry point: it clears the view,
 * scales each value against the maximum into a dot count, and adds columns and labels with equal
 * weights. It then waits for layout before placing the top label. Setters only store values that
 * build and its layout callback read later. Two Handler-driven animations reveal the dots; they
 * share the iColumn, iDot and dotsView fields, which stopAnimation rewinds.
 */
package com.sellera.neondot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.joda.time.LocalDate;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Customized started graph view
 * See {@link DotsView}
 */
public class DotGraphView extends RelativeLayout {

    /**
     * Horizontal padding in dp, applied to both the dot row and the label row so columns and their
     * labels stay aligned.
     */
    private static final int DEFAULT_PADDING = 10;
    private static final boolean DEFAULT_ANIMATION = false;
    private static final String DEFAULT_PRIMARY_COLOR = "#FF31F7F4";
    private static final String DEFAULT_TOP_COLOR = "#FFEE4011";
    private static final String DEFAULT_LINE_COLOR = "#262626";
    private static final String DEFAULT_XAXIS_TEXT_COLOR = "#FFFFFF";
    private static final int DEFAULT_SKIP_X_LABEL = 1;
    private static final int DEFAULT_TEXT_SIZE = 11;
    /**
     * Delay in milliseconds between passes of the row animation.
     */
    private static final int DEFAULT_ANIM_BY_ROW_DURATION = 8;

    private static final int DEFAULT_ANIM_BY_COLUMN_DURATION = 500;

    /**
     * Values for setFormatValue, choosing how the top label prints maxValue.
     */
    public static final int NO_FORMAT = 0;
    public static final int FORMAT_TIME = 1;
    public static final int FORMAT_DISTANCE = 2;
    /**
     * Dot count given to a column whose value equals maxValue; smaller values scale down from it.
     */
    private int maxDot = 10;

    private LinearLayout dotsLinearLayout;
    private float maxValue;
    protected String primaryColor = DEFAULT_PRIMARY_COLOR;
    protected String topColor = DEFAULT_TOP_COLOR;
    protected String lineColor = DEFAULT_LINE_COLOR;
    protected String xAxisTextColor = DEFAULT_XAXIS_TEXT_COLOR;
    protected int graphPadding = DEFAULT_PADDING;
    private boolean animation = DEFAULT_ANIMATION;
    private int skipXLabel = DEFAULT_SKIP_X_LABEL;
    /**
     * Date of the first x-axis label. build advances it once per column and never resets it, so a
     * later build continues from where the previous one stopped unless setLabelStart is called
     * again.
     */
    private LocalDate labelStart = LocalDate.now();
    private final Point tmpPoint = new Point();
    /**
     * Index in dotsLinearLayout of the column that carries the top label; -1 means none.
     */
    private int highestChildIndex = -1;
    private int formatType = NO_FORMAT;
    private String distanceFormat = "KM";
    private int textSize = DEFAULT_TEXT_SIZE;
    /**
     * 0 labels columns by weekday, 1 by day of month, 2 by month number; see getLabelStartText.
     */
    private int rangeType = 0;
    /**
     * Column currently being animated; resetAnimation also overwrites it while looping over the
     * columns.
     */
    DotsView dotsView;
    /**
     * Single label reused across builds; removeAllViews at the start of build detaches it, so it
     * can be added again.
     */
    TextView highestValueTV = new TextView(getContext());
    Handler handler = new Handler();
    /**
     * Animation cursor: iColumn is the column being visited, and iDot is the 1-based position of
     * the dot counted from the end of a column.
     */
    int iColumn = 0;
    int iDot = 1;
    private int numXAxis;

    private AnimationListener animationListener;

    public DotGraphView(Context context) {
        this(context, null);
    }

    public DotGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public DotGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The inflated children are dropped by removeAllViews on the first build.
        inflate(context, R.layout.dot_graph_view, this);
        if (attrs != null) {
            setGravity(Gravity.BOTTOM);
        }
    }

    public void build(ArrayList<GraphData> graphData, final DotGraphViewAddedListener viewAddedListener) {
        // Clearing children and pending callbacks first lets build be called again on the same
        // view.
        removeAllViews();
        stopAnimation();
        highestChildIndex = -1;

        // set horizontal lines
        LinearLayout horizontalLines = new LinearLayout(getContext());
        horizontalLines.setOrientation(LinearLayout.VERTICAL);
        // Seven guide lines, each 2px tall, with every line but the last followed by a 26dp gap.
        for (int i = 0; i < 7; i++) {
            View view = new View(getContext());
            view.setBackgroundColor(Color.parseColor(lineColor));
            view.setPadding(0, 0, 0, Utils.dip2px(getContext(), 25)); //height from x axis
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
            if (i != 6)
                layoutParams.setMargins(0, 0, 0, Utils.dip2px(getContext(), 26));
            horizontalLines.addView(view, layoutParams);
        }
        addView(horizontalLines, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        numXAxis = graphData.size();

        LinearLayout graphMainLinearLayout = new LinearLayout(getContext());
        graphMainLinearLayout.setOrientation(LinearLayout.VERTICAL);

        dotsLinearLayout = new LinearLayout(getContext());
        dotsLinearLayout.setGravity(Gravity.BOTTOM);
        dotsLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        dotsLinearLayout.setPadding(Utils.dip2px(getContext(), graphPadding), 0, Utils.dip2px(getContext(), graphPadding), 0);

        LinearLayout xAxisLinearLayout = new LinearLayout(getContext());
        xAxisLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        xAxisLinearLayout.setPadding(Utils.dip2px(getContext(), graphPadding), 0, Utils.dip2px(getContext(), graphPadding), 0);

        //find max value
        if (graphData.size() > 0) {
            // Keeps the first occurrence of the largest value; values 3, 8, 8 give maxIndex 1 and
            // maxValue 8.
            int maxIndex = 0;
            float tempValue = graphData.get(maxIndex).getValue();
            for (int i = 1; i < graphData.size(); i++) {
                float tmp = graphData.get(i).getValue();
                if (tmp > tempValue) {
                    maxIndex = i;
                    tempValue = tmp;
                }
            }
            setMaxValue(graphData.get(maxIndex).getValue());

            for (int i = 0; i < numXAxis; i++) {
                DotsView dotsView = new DotsView(getContext());
                dotsView.setPrimaryColor(primaryColor);
                dotsView.setTopColor(topColor);
                dotsView.setMaxDot(maxDot);
                dotsView.setNumberOfRows(graphData.size());
                dotsView.setCurrentRow(i);
                dotsView.setAnimation(animation);
                // Exact float comparison, so every column tied with the maximum is flagged.
                if (graphData.get(i).getValue() == maxValue) {
                    dotsView.addCircleViews(calculateNumberOfDots(graphData.get(i).getValue()), true);
                } else {
                    dotsView.addCircleViews(calculateNumberOfDots(graphData.get(i).getValue()), false);
                }
                final TextView textView = new TextView(getContext());
                textView.setTextSize(textSize);
                textView.setGravity(Gravity.CENTER);
                // The text is read before labelStart advances, so column 0 shows the start date
                // itself.
                String labelText = getLabelStartText(labelStart, rangeType);
                textView.setText(labelText);
                labelStart = Utils.getNextLabelValue(labelStart, rangeType);
                textView.setPadding(0, Utils.dip2px(getContext(), 10), 0, 0);
                textView.setTextColor(Color.parseColor(xAxisTextColor));
                CalligraphyUtils.applyFontToTextView(getContext(), textView, "fonts/OpenSans-Regular.ttf");

                // With skipXLabel 2, i = 0 gives 1 % 2 = 1 (hidden) and i = 1 gives 0 (shown), so
                // every second label appears. INVISIBLE keeps the hidden label's space, so the
                // columns stay aligned.
                if ((i + 1) % skipXLabel == 0) {
                    textView.setVisibility(VISIBLE);
                } else {
                    textView.setVisibility(INVISIBLE);
                }
                // Zero width with weight 1 splits the row equally, so column i and label i share
                // the same horizontal slice.
                dotsLinearLayout.addView(dotsView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
                xAxisLinearLayout.addView(textView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

                // When several columns tie, the last one reporting highest wins.
                if (dotsView.getHighest())
                    highestChildIndex = dotsLinearLayout.indexOfChild(dotsView);
            }
        }

        graphMainLinearLayout.addView(dotsLinearLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        graphMainLinearLayout.addView(xAxisLinearLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LayoutParams graphMainLinearLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        graphMainLinearLayoutParams.setMargins(0, Utils.dip2px(getContext(), 25), 0, 0);
        addView(graphMainLinearLayout, graphMainLinearLayoutParams);


        // getChildAt returns null for index -1, so when there is no data or no highest column, no
        // label is placed and viewAddedListener is never called.
        final DotsView highestView = (DotsView) dotsLinearLayout.getChildAt(highestChildIndex);
        // The label's position depends on laid-out coordinates, which exist only after layout, so
        // the work waits for the first global layout.
        if (highestView != null) highestView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if (formatType == NO_FORMAT)
                            highestValueTV.setText(String.valueOf((int) maxValue).trim());
                        else if (formatType == FORMAT_TIME)
                            highestValueTV.setText(Utils.MinuteToTimeFormat((long) maxValue));
                        else if (formatType == FORMAT_DISTANCE)
                            highestValueTV.setText(Utils.distanceUnitConversion(getContext(), distanceFormat, maxValue, true));

                        // A highest column with no dots gets no label.
                        if (highestView.dotCount > 0) {
                            highestValueTV.setVisibility(VISIBLE);
                            highestValueTV.setTextColor(Color.parseColor(DEFAULT_TOP_COLOR));
                        } else {
                            highestValueTV.setVisibility(GONE);
                        }

                        highestValueTV.setTextSize(textSize);
                        // Starts the label at the column's left edge plus the x offset DotsView
                        // reports, 10dp from the top.
                        tmpPoint.set((int) (highestView.getX() + highestView.getXPosition()), Utils.dip2px(getContext(), 10));
                        highestValueTV.setX(tmpPoint.x);
                        highestValueTV.setY(tmpPoint.y);

                        CalligraphyUtils.applyFontToTextView(getContext(), highestValueTV, "fonts/OpenSans-Regular.ttf");
                        addView(highestValueTV);
                        highestValueTV.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        // Runs once the label has a measured width. It shifts the
                                        // label left by half its width, then right by 3dp, to
                                        // center it on the dot.
                                        highestValueTV.setX(highestValueTV.getX() - (highestValueTV.getWidth() / 2) + Utils.dip2px(getContext(), 3));
                                        // Removed after the first call so later layouts do not
                                        // shift the label again.
                                        highestValueTV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                });
                        // Removing this listener stops the label from being added a second time on
                        // later layouts.
                        highestView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        viewAddedListener.onViewAdded();
                    }
                });

        // Must run after the columns are added, because the animation hides and reveals their
        // children.
        if (animation)
            animateByRow();
    }

    /**
     * return the starting of x-axis label
     */
    private String getLabelStartText(LocalDate label, int rangeType) {
        switch (rangeType) {
            case 0:
                return label.dayOfWeek().getAsShortText();
            case 1:
                return String.valueOf(label.getDayOfMonth());
            case 2:
                return String.valueOf(label.getMonthOfYear());
            default:
                return "1";
        }
    }

    /**
     * Scales linearly against maxValue and rounds; value 7 with maxValue 20 and maxDot 10 gives
     * 3.5, which rounds to 4.
     */
    private int calculateNumberOfDots(float value) {
        return Math.round(value / maxValue * maxDot);
    }


    /**
     * Hides every dot, then queues the row animation with an uptime already in the past, so it
     * runs on the next message-loop turn. Needs a prior build, because it reads dotsLinearLayout.
     */
    public void animateByRow() {
        resetAnimation();
        handler.postAtTime(runnableAnimationByRow, 0);
    }

    /**
     * Same as animateByRow, but fills one column completely before moving on to the next.
     */
    public void animateByColumn() {
        resetAnimation();
        handler.postAtTime(runnableAnimateByColumn, 1);
    }

    /**
     * When the last column has been passed, iColumn is rewound to 0, so the next pass starts again
     * at the first column.
     */
    private boolean haveNextColumn() {
        if (iColumn == dotsLinearLayout.getChildCount()) {
            iColumn = 0;
            return false;
        } else {
            return true;
        }
    }

    /**
     * A column has no next dot once iDot exceeds its child count; iDot is then rewound to 1 for
     * the next column.
     */
    private boolean haveNextDot() {
        if (iDot == dotsView.getChildCount() + 1) {
            iDot = 1;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Cancels pending steps first, so no queued runnable can reveal a dot after the hide loop.
     */
    public void resetAnimation() {
        stopAnimation();
        for (int i = 0; i < dotsLinearLayout.getChildCount(); i++) {
            dotsView = (DotsView) dotsLinearLayout.getChildAt(i);
            for (int j = 0; j < dotsView.getChildCount(); j++) {
                dotsView.getChildAt(j).setVisibility(INVISIBLE);
            }
        }
    }


    /**
     * Cancels all three runnables and rewinds both counters, so a new animation never continues
     * from an old cursor.
     */
    private void stopAnimation() {
        handler.removeCallbacks(runnableAnimationByRow);
        handler.removeCallbacks(runnableAnimateByColumn);
        handler.removeCallbacks(runnableAnimateByColumnDot);
        iColumn = 0;
        iDot = 1;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public void setTopColor(String topColor) {
        this.topColor = topColor;
    }

    public void setMaxDot(int maxDot) {
        this.maxDot = maxDot;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setAnimation(boolean animation) {
        this.animation = animation;
    }

    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }

    public void setXAxisTextColor(String xAxisTextColor) {
        this.xAxisTextColor = xAxisTextColor;
    }

    public void setGraphPadding(int graphPadding) {
        this.graphPadding = graphPadding;
    }

    public int getNumXAxis() {
        return numXAxis;
    }

    public void setLabelStart(LocalDate labelStart) {
        this.labelStart = labelStart;
    }

    public void setSkipXLabel(int skipXLabel) {
        this.skipXLabel = skipXLabel;
    }

    /**
     * @param formatType {@link #NO_FORMAT}, {@link #FORMAT_TIME}, {@link #FORMAT_DISTANCE}
     */
    public void setFormatValue(int formatType) {
        this.formatType = formatType;
    }

    public void setDistanceFormat(String distanceFormat) {
        this.distanceFormat = distanceFormat;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    /**
     * Each pass walks every column once and shows the dot iDot places from the end. After a pass,
     * iDot grows and the next pass waits DEFAULT_ANIM_BY_ROW_DURATION ms. With maxDot 10 it makes
     * passes for iDot 1 to 11, then stops with iDot back at 1.
     */
    private Runnable runnableAnimationByRow = new Runnable() {

        @Override
        public void run() {
            if (haveNextColumn()) {
                dotsView = (DotsView) dotsLinearLayout.getChildAt(iColumn);
                // Skips columns that have fewer than iDot dots.
                if (dotsView.getChildCount() > iDot - 1)
                    dotsView.getChildAt(dotsView.getChildCount() - iDot).setVisibility(VISIBLE);
                iColumn++;
                handler.postAtTime(runnableAnimationByRow, 0);
            } else {
                // Stops once iDot passes maxDot, since no column is expected to hold more dots
                // than that.
                if (maxDot > iDot - 1) {
                    iDot++;
                    handler.postDelayed(runnableAnimationByRow, DEFAULT_ANIM_BY_ROW_DURATION);
                } else {
                    iDot = 1;
                }
            }
        }
    };

    /**
     * Picks the current column and hands off to the dot runnable, which posts this one again once
     * the column is full. It ends when haveNextColumn rewinds iColumn to 0.
     */
    private Runnable runnableAnimateByColumn = new Runnable() {

        @Override
        public void run() {
            if (haveNextColumn()) {
                dotsView = (DotsView) dotsLinearLayout.getChildAt(iColumn);
                handler.postDelayed(runnableAnimateByColumnDot, 1);
            }
        }
    };

    /**
     * Reveals one dot of the current column per step, from the last child towards the first. When
     * the column is done, it advances iColumn and posts the column runnable again.
     */
    private Runnable runnableAnimateByColumnDot = new Runnable() {

        @Override
        public void run() {
            if (haveNextDot()) {
                dotsView.getChildAt(dotsView.getChildCount() - iDot).setVisibility(VISIBLE);
                iDot++;
                handler.postDelayed(runnableAnimateByColumnDot, 1);
            } else {
                iColumn++;
                handler.postAtTime(runnableAnimateByColumn, 1);
            }

        }
    };
}
