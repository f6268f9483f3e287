/*
 * Builds a vertical, centred column of CircleView dots beneath a layout that the constructor
 * inflates into this view. The constructor sets the default colours and radius, then reads any XML
 * attributes. The setters change colours, the marked position and hiding, so they must run before
 * addCircleViews, because that method applies them only while it creates the dots. getXPosition
 * later reads the dot array that addCircleViews stores, using highestIndex, to report where the
 * marked dot sits horizontally.
 */
package com.sellera.neondot;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class DotsView extends LinearLayout {
    private static final String TAG = "DotsView";
    private static final int DEFAULT_DOT_RADIUS = 4;
    private static final int DEFAULT_NEUTRAL_COLOR = Color.parseColor("#FF00FF00");
    private static final int DEFAULT_BLINKING_COLOR = Color.parseColor("#FF00FF00");
    private static final int DEFAULT_INVISIBLE_COLOR = Color.parseColor("#00000000");
    private static final int DEFAULT_DOT_COUNT = 5;
    private static final boolean DEFAULT_ANIMATION = false;
    protected int numberOfRows;

    protected CircleView[] dotViews;
    protected int dotCount;
    protected int dotRadius;
    protected int neutralColor, topColor;
    protected int blinkingColor;
    protected int currentRow;
    protected boolean highest = false;
    /**
     * maxDot - 1 is the only index that can take topColor; it is also the number of placeholder
     * dots created when addCircleViews gets no positive count.
     */
    protected int maxDot = 10;
    protected boolean animation;
    protected int highestIndex=0;

    public DotsView(Context context) {
        this(context, null);
    }

    public DotsView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public DotsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //初始化view
        blinkingColor = DEFAULT_BLINKING_COLOR;
        neutralColor = DEFAULT_NEUTRAL_COLOR;
        // topColor copies the default blinking colour before the attributes are read, so an XML
        // blinking colour leaves it unchanged; only setTopColor alters it.
        topColor = blinkingColor;
        dotRadius = DEFAULT_DOT_RADIUS;
        animation = DEFAULT_ANIMATION;
        inflate(context, R.layout.v_animated_dots, this);  //先添加dots尺子布局
        //obtain values from attributes
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DotsView);
            try {
                // With attributes, the default radius is converted from dp to pixels; without
                // them, dotRadius keeps the raw value 4 set above and dotCount stays 0.
                dotRadius = typedArray.getDimensionPixelSize(R.styleable.DotsView_adv___dotRadius, Utils.dip2px(getContext(), DEFAULT_DOT_RADIUS));
                dotCount = typedArray.getInt(R.styleable.DotsView_adv___dotCount, DEFAULT_DOT_COUNT);
                blinkingColor = typedArray.getColor(R.styleable.DotsView_adv___dotBlinkingColor, DEFAULT_BLINKING_COLOR);
                neutralColor = typedArray.getColor(R.styleable.DotsView_adv___dotNeutralColor, DEFAULT_NEUTRAL_COLOR);
            } finally {
                typedArray.recycle();
            }
        }

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Every dot is sized from DEFAULT_DOT_RADIUS, not dotRadius, and is coloured when it is
     * created, so colour setters called afterwards have no effect on existing dots.
     */
    public void addCircleViews(int count, boolean highest) {
        this.dotCount = count;
        Context context = getContext();
        this.highest = highest;
        if (count > 0) {
            dotViews = new CircleView[count];
            for (int index = 0; index < count; index++) {
                dotViews[index] = new CircleView(context);
                dotViews[index].setRadius(Utils.dip2px(getContext(), DEFAULT_DOT_RADIUS));
                if (animation) dotViews[index].setVisibility(View.INVISIBLE);
                // Only index maxDot - 1 can be marked: with maxDot 10 and count 12, index 9 gets
                // topColor and highestIndex becomes 9; with count 5, no index reaches 9, so all
                // dots stay neutral and highestIndex keeps its earlier value.
                if (index != maxDot - 1) dotViews[index].setColor(neutralColor);
                else {
                    if (highest) {
                        dotViews[index].setColor(topColor);
                        highestIndex = index;
                    } else {
                        dotViews[index].setColor(neutralColor);
                    }
                }
                // Position 1 requires that a child already exists; inserting each new dot there
                // pushes earlier dots down, so dotViews[0] ends up lowest in the column.
                addView(dotViews[index], 1, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

        } else {
            // With count zero or below, maxDot fully transparent dots still take up layout space;
            // highest is stored, but no dot is marked.
            dotViews = new CircleView[maxDot];
            for (int index = 0; index < maxDot; index++) {
                dotViews[index] = new CircleView(context);
                dotViews[index].setRadius(Utils.dip2px(getContext(), DEFAULT_DOT_RADIUS));
                dotViews[index].setColor(DEFAULT_INVISIBLE_COLOR);
                addView(dotViews[index], 1, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

        }
    }

    public void setPrimaryColor(String color) {
        this.neutralColor = Color.parseColor(color);
    }

    public void setTopColor(String color) {
        this.topColor = Color.parseColor(color);
    }

    public void setMaxDot(int max) {
        this.maxDot = max;
    }

    public void setNumberOfRows(int numberOfRows) {
        this.numberOfRows = numberOfRows;
    }

    public void setCurrentRow(int currentRow) {
        this.currentRow = currentRow;
    }

    public void setAnimation(boolean animation) {
        this.animation = animation;
    }

    public boolean getHighest() {
        return highest;
    }

    public float getXPosition() {
        // Returns 0 only when the array is empty, which happens when count <= 0 and maxDot is 0;
        // before layout has placed the views, getX also reports 0.
        if (dotViews.length != 0)
            return dotViews[highestIndex].getX();
        else
            return 0;
    }
}
