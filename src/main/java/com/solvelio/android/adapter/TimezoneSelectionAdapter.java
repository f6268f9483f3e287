/*
 * Lists time zones in a RecyclerView, one text row each, with the label produced by
 * Utilities.getPrettyTimeZone. The list is held by reference, and a null list is treated as empty.
 */
package com.solvelio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvelio.android.R;
import com.solvelio.android.helper.Utilities;

import java.util.List;
import java.util.TimeZone;

public class TimezoneSelectionAdapter extends RecyclerView.Adapter<TimezoneSelectionAdapter.ViewHolder> {

    private Context context;
    private List<TimeZone> mItems;

    public TimezoneSelectionAdapter(Context context, List<TimeZone> items) {
        this.context = context;
        this.mItems = items;
    }


    /**
     * Inner (non-static) holder that caches the tv_timezone text view of one item_timezone row.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView timezone;

        ViewHolder(View itemView) {
            super(itemView);
            timezone = (TextView) itemView.findViewById(R.id.tv_timezone);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.item_timezone, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TimezoneSelectionAdapter.ViewHolder holder, int position) {
        TimeZone timeZone = mItems.get(position);
        // The whole displayed text comes from Utilities.getPrettyTimeZone, so label formatting
        // changes belong there.
        holder.timezone.setText(Utilities.getPrettyTimeZone(timeZone));
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so RecyclerView never calls onBindViewHolder and
        // mItems.get is never reached with a null list.
        return mItems == null ? 0 : mItems.size();
    }
}
