// Small replacement for the DecoView library (not served by Maven Central): a View that keeps
// its series (rings) and their current values, moves a series to an event's position with an
// animation, and draws each series as a plain arc starting at the top.
package com.hookedonplay.decoviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecoView extends View {
    private final List<SeriesItem> series = new ArrayList<>();
    private final Map<SeriesItem, ValueAnimator> animators = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public DecoView(Context context) {
        this(context, null);
    }

    public DecoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DecoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
    }

    /** Returns the index that events address the new series by. */
    public int addSeries(SeriesItem item) {
        series.add(item);
        invalidate();
        return series.size() - 1;
    }

    public void addEvent(final DecoEvent event) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                execute(event);
            }
        }, event.getDelay());
    }

    public void deleteAll() {
        for (ValueAnimator animator : animators.values()) {
            animator.cancel();
        }
        animators.clear();
        series.clear();
        invalidate();
    }

    public boolean isEmpty() {
        return series.isEmpty();
    }

    /** Puts every series back to its initial value. */
    public void executeReset() {
        for (SeriesItem item : series) {
            ValueAnimator running = animators.remove(item);
            if (running != null) {
                running.cancel();
            }
            item.setCurrentValue(item.getInitialValue());
        }
        invalidate();
    }

    /**
     * The DecoView library also shows, hides, recolours and runs effects on series. This reads
     * only the index, duration and end position, with the delay taken in addEvent, so every event
     * moves a series to a value.
     */
    private void execute(DecoEvent event) {
        // The series may have been deleted while the event waited for its delay.
        if (event.getIndex() < 0 || event.getIndex() >= series.size()) {
            return;
        }
        final SeriesItem item = series.get(event.getIndex());
        ValueAnimator running = animators.remove(item);
        if (running != null) {
            running.cancel();
        }
        long duration = event.getDuration() >= 0 ? event.getDuration() : item.getSpinDuration();
        if (duration == 0) {
            item.setCurrentValue(event.getEndPosition());
            invalidate();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(item.getCurrentValue(), event.getEndPosition());
        animator.setDuration(duration);
        if (item.getInterpolator() != null) {
            animator.setInterpolator(item.getInterpolator());
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                item.setCurrentValue((Float) animation.getAnimatedValue());
                invalidate();
            }
        });
        animators.put(item, animator);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float maxLineWidth = 0;
        for (SeriesItem item : series) {
            maxLineWidth = Math.max(maxLineWidth, item.getLineWidth());
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height) - maxLineWidth;
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (width - size) / 2;
        float top = getPaddingTop() + (height - size) / 2;
        bounds.set(left, top, left + size, top + size);
        for (SeriesItem item : series) {
            float range = item.getMaxValue() - item.getMinValue();
            if (range <= 0) {
                continue;
            }
            float sweep = 360f * (item.getCurrentValue() - item.getMinValue()) / range;
            paint.setColor(item.getColor());
            paint.setStrokeWidth(item.getLineWidth());
            canvas.drawArc(bounds, -90, item.getSpinClockwise() ? sweep : -sweep, false, paint);
        }
    }
}
