// Small replacement for the CenterSnapRecyclerView library (not served by Maven Central): a
// RecyclerView that snaps the item nearest its centre into the centre, scrolls a chosen item
// to the centre, and tells its listener about scrolling and each new snapped position.
package com.dant.centersnapreyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SnappingRecyclerView extends RecyclerView {

    public interface SnappingRecyclerViewListener {
        void onPositionChange(int position);

        void onScroll(int dx, int dy);
    }

    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private SnappingRecyclerViewListener listener;
    private int snappedPosition = NO_POSITION;

    public SnappingRecyclerView(Context context) {
        this(context, null);
    }

    public SnappingRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnappingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        snapHelper.attachToRecyclerView(this);
    }

    public void setListener(SnappingRecyclerViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void smoothScrollToPosition(int position) {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (listener != null) {
            listener.onScroll(dx, dy);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || getLayoutManager() == null) {
            return;
        }
        View snapped = snapHelper.findSnapView(getLayoutManager());
        int position = snapped == null ? NO_POSITION : getChildAdapterPosition(snapped);
        if (position != NO_POSITION && position != snappedPosition) {
            snappedPosition = position;
            if (listener != null) {
                listener.onPositionChange(position);
            }
        }
    }
}
