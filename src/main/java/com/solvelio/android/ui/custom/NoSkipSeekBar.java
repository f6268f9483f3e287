/*
 * Seek bar whose progress moves only through a drag that begins on or near the thumb. setThumb
 * keeps its own reference to the thumb drawable so onTouchEvent can hit-test against its bounds.
 * The isDragging and isStart flags carry the down-event decision through the move and up events of
 * the same gesture.
 */
package com.solvelio.android.ui.custom;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class NoSkipSeekBar extends AppCompatSeekBar {

    private  boolean isDragging;
    Drawable mThumb;
    private boolean isStart =false;
    public NoSkipSeekBar(Context context) {
        super(context);
    }

    public NoSkipSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoSkipSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.mThumb = thumb;
    }

    public Drawable getSeekBarThumb(){
        return mThumb;
    }

    /**
     * The hit area widens the thumb bounds by 50 px left, right and below, and its top stays 0, so
     * it reaches the view's top edge; a thumb spanning x 100–140 accepts x from 50 up to 190.
     */
    private boolean isWithinThumb(MotionEvent event) {
        Rect thumbBounds = getSeekBarThumb().getBounds();
        Rect r = new Rect();
        r.left = thumbBounds.left - 50;
        r.right = thumbBounds.right + 50;//needed so u dont have to be super precise..
        r.bottom = thumbBounds.bottom + 50;// need just a bit extra
        return r.contains((int) event.getX(),(int) event.getY());
    }

    // A drag only starts when the touch goes down on the thumb; taps elsewhere on the track are swallowed
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Without a recorded thumb there are no bounds to test, so the stock behaviour applies.
        if(!isEnabled() || getSeekBarThumb() == null)
            return super.onTouchEvent(event);

        switch (event.getAction()){
            case MotionEvent.ACTION_MOVE:
                if(isDragging) {
                    return super.onTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if(isWithinThumb(event)){
                    isDragging = true;
                    isStart = true;
                    return super.onTouchEvent(event);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                return super.onTouchEvent(event);

            case MotionEvent.ACTION_UP:
                isDragging = false;
                if(isStart){
                    isStart = false;
                    return super.onTouchEvent(event);
                }
                // This is an up from a gesture that did not start on the thumb: outside the area
                // it is consumed, inside it is passed on.
                return !isWithinThumb(event) || super.onTouchEvent(event);

            default:
                return super.onTouchEvent(event);
        }

        // Reached for a down or move off the thumb; returning true without calling super keeps
        // progress unchanged.
        return true;
    }
}
