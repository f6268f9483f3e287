/*
 * Gates both ViewPager touch entry points on one flag, which starts out false. While it is false
 * the pager neither intercepts touches from its children nor drags itself.
 */
package com.solvelio.android.ui.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that ignores swipes unless paging is enabled; its pages then change only through
 * setCurrentItem.
 */
public class NoSwipeViewPager extends ViewPager {
    private boolean pagingEnabled = false;

    public NoSwipeViewPager(Context context) {
        super(context);
    }

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the touch to the child pages.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When paging is off, the event is not consumed, so it goes back up to the parent views.
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
