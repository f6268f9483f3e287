/*
 * Finds or creates the helper through addTo, which keeps one per RecyclerView under the
 * item_click_support tag key. Item views get the shared click listener when the helper is built
 * and whenever a child attaches later. A click looks up the view's adapter position and forwards
 * it to the listener set through setOnItemClickListener.
 */
package com.solvelio.android.helper;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvelio.android.R;

/**
 * Item clicks for a RecyclerView: every attached item view gets a click listener that reports its
 * adapter position. One instance per RecyclerView, kept in the view's tag.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks before a listener is set, or after it is set to null, are ignored.
            if (onItemClickListener != null) {
                int position = recyclerView.getChildAdapterPosition(v);
                // NO_POSITION comes back for a view being removed or whose position is not yet
                // known, and such clicks are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClicked(recyclerView, position, v);
                }
            }
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(@NonNull View view) {
                    // Replaces any click listener the item view had. Nothing is undone on detach,
                    // so the listener stays on recycled views and is set again on their next
                    // attach.
                    view.setOnClickListener(onClickListener);
                }

                @Override
                public void onChildViewDetachedFromWindow(@NonNull View view) {
                }
            };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
        // Children attached before this helper existed never pass through attachListener, so they
        // get the listener here.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setOnClickListener(onClickListener);
        }
    }

    /**
     * Returns the RecyclerView's existing instance, or attaches a new one.
     */
    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        // Returns this so addTo(view).setOnItemClickListener(listener) can be chained.
        return this;
    }
}
