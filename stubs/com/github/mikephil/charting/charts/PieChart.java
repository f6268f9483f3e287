// Small replacement for MPAndroidChart (not served by Maven Central): a View that keeps its pie
// data and settings and draws a plain pie (slices over maxAngle from rotationAngle, a hole in
// the middle, the formatted values), growing in with animateY.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class PieChart extends View {
    private final ComponentBase description = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private PieData data;
    private float holeRadius = 50f;
    private int holeColor = Color.WHITE;
    private float maxAngle = 360f;
    private float rotationAngle = 270f;
    private boolean drawEntryLabels = true;
    private boolean drawMarkers = true;
    private boolean touchEnabled = true;
    private boolean highlightPerTapEnabled = true;
    private float phaseY = 1f;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public PieData getData() {
        return data;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public ComponentBase getDescription() {
        return description;
    }

    /**
     * This stub never draws the legend or the description; MPAndroidChart draws both while they
     * are enabled.
     */
    public ComponentBase getLegend() {
        return legend;
    }

    /** Radius of the hole in percent of the pie's radius. */
    public float getHoleRadius() {
        return holeRadius;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
        invalidate();
    }

    public void setHoleColor(int color) {
        holeColor = color;
        invalidate();
    }

    public float getMaxAngle() {
        return maxAngle;
    }

    public void setMaxAngle(float maxAngle) {
        this.maxAngle = Math.max(90f, Math.min(360f, maxAngle));
        invalidate();
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle % 360f;
        invalidate();
    }

    /**
     * Stored only: this stub draws no entry labels and no markers, unlike MPAndroidChart.
     */
    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setDrawMarkers(boolean enabled) {
        drawMarkers = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    /** Grows the slices from nothing to their full angle. */
    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        phaseY = 0f;
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No slice is highlighted on tap in this stub, unlike MPAndroidChart.
        return touchEnabled && highlightPerTapEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet() == null) {
            return;
        }
        PieDataSet dataSet = data.getDataSet();
        List<PieEntry> entries = dataSet.getEntries();
        float total = 0;
        for (PieEntry entry : entries) {
            total += Math.max(0, entry.getValue());
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2;
        if (total <= 0 || radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        viewPortHandler.getContentRect().set(oval);
        float holeRadiusPx = radius * holeRadius / 100f;

        paint.setStyle(Paint.Style.FILL);
        float angle = rotationAngle;
        float[] sweeps = new float[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            sweeps[i] = maxAngle * Math.max(0, entries.get(i).getValue()) / total * phaseY;
            paint.setColor(dataSet.getColor(i));
            canvas.drawArc(oval, angle, sweeps[i], true, paint);
            angle += sweeps[i];
        }
        if (holeRadiusPx > 0) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, holeRadiusPx, paint);
        }

        angle = rotationAngle;
        float textRadius = (radius + holeRadiusPx) / 2;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            String text = dataSet.getValueFormatter() != null
                    ? dataSet.getValueFormatter().getFormattedValue(entry.getValue(), entry, 0, viewPortHandler)
                    : String.valueOf(entry.getValue());
            double middle = Math.toRadians(angle + sweeps[i] / 2);
            angle += sweeps[i];
            if (text != null && !text.isEmpty() && sweeps[i] > 0) {
                canvas.drawText(text, cx + (float) (textRadius * Math.cos(middle)),
                        cy + (float) (textRadius * Math.sin(middle)), valuePaint);
            }
        }
    }
}
