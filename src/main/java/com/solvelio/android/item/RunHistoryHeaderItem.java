/*
 * Provides the section header for the run history list. FlexibleAdapter inflates
 * item_header_run_history, the ViewHolder finds its single TextView, and binding writes the stored
 * title into it. RunHistoryItem rows refer to an instance of this class as their header. Headers
 * compare equal by title text, so two headers with the same title are treated as the same section.
 */
package com.solvelio.android.item;

import android.view.View;
import android.widget.TextView;

import com.solvelio.android.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class RunHistoryHeaderItem extends AbstractHeaderItem<RunHistoryHeaderItem.ViewHolder> {

    private String title;

    public RunHistoryHeaderItem(String title) {
        this.title = title;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_header_run_history;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public boolean equals(Object inObj) {
        if (inObj instanceof RunHistoryHeaderItem) {
            RunHistoryHeaderItem inItem = (RunHistoryHeaderItem) inObj;
            // The title must be non-null for this comparison to work.
            return this.title.equals(inItem.title);
        }
        return false;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        holder.title.setText(title);
    }

    class ViewHolder extends FlexibleViewHolder {
        TextView title;

        ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            title = view.findViewById(R.id.tv_runhistory_item_header);
        }
    }
}
