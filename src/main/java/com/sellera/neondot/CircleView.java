package com.sellera.neondot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A single filled dot of a DotsView column. It is as wide as the circle and one radius taller,
 * which leaves a gap between the dots stacked in a column.
 */
public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int radius;

    public CircleView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setRadius(int radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is three radii against a width of two: radius 4 asks for 8 by 12. resolveSize
        // lets the parent's spec cut either size.
        setMeasuredDimension(resolveSize(radius * 2, widthMeasureSpec), resolveSize(radius * 3, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centred in the taller box, so the extra radius of height splits into equal gaps above
        // and below the dot.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
