// Small replacement for FlexibleAdapter (served only as Java 21 bytecode, which does not load
// here): the view holder of an item; a tap on its view goes to the adapter's item click listener.
package eu.davidea.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public class FlexibleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        super(view);
        mAdapter = adapter;
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        // The listener's result is ignored in this stub, unlike FlexibleAdapter, which toggles the
        // item's activation when onItemClick returns true.
        if (mAdapter != null && mAdapter.mItemClickListener != null && position != RecyclerView.NO_POSITION) {
            mAdapter.mItemClickListener.onItemClick(view, position);
        }
    }
}
