/*
 * Binds BiibEvent objects from the caller's list into item_event rows through a ViewHolder that
 * looks up its four views once. Each bind loads the banner with Picasso, writes the title and the
 * start-to-end period, shows the joined mark, and installs a fresh click listener tied to that
 * row's event.
 */
package com.solvelio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvelio.android.R;
import com.solvelio.android.event.BiibEventDetailsEvent;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.BiibEvent;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Lists events with banner, title and period. A tap posts the event sticky as a
 * BiibEventDetailsEvent and opens the screen that Utilities.getEventScreenIntent picks for it:
 * progress for a joined event that has started, details otherwise.
 */
public class EventAdapter extends RecyclerView.Adapter<EventAdapter.ViewHolder> {

    private Context context;
    private ArrayList<BiibEvent> events;

    public EventAdapter(Context context, ArrayList<BiibEvent> events) {
        this.context = context;
        this.events = events;
    }

    /**
     * Holds the row's views so each bind reuses them instead of searching the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView bannerIV;
        TextView eventTitleTV, eventPeriodTV, eventJoinedTV;

        ViewHolder(View view) {
            super(view);
            bannerIV = view.findViewById(R.id.eventBannerIV);
            eventTitleTV = view.findViewById(R.id.eventTitleTV);
            eventPeriodTV = view.findViewById(R.id.eventPeriodTV);
            eventJoinedTV = view.findViewById(R.id.eventJoinedTV);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.item_event, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final BiibEvent event = events.get(position);

        // A null or empty URL loads the placeholder instead; loading either one also replaces the
        // banner a recycled holder still shows.
        if (event.attributes.banner_url != null && !event.attributes.banner_url.isEmpty()) {
            Picasso.with(context).load(event.attributes.banner_url).into(holder.bannerIV);
        } else {
            Picasso.with(context).load(R.drawable.ic_placeholder).into(holder.bannerIV);
        }

        holder.eventTitleTV.setText(event.attributes.title);
        // Each end is parsed from the event's date string and formatted short, then the two are
        // joined by " - ".
        holder.eventPeriodTV.setText(Utilities.formatDateShort(Utilities.parseDate(event.attributes.start_at))
                + " - " + Utilities.formatDateShort(Utilities.parseDate(event.attributes.end_at)));
        // Set both ways because a recycled holder may still show the joined mark of an earlier
        // event.
        holder.eventJoinedTV.setVisibility(event.attributes.joined ? View.VISIBLE : View.GONE);

        // A new listener on every bind captures this position's event; a recycled holder keeping
        // its old listener would open the event it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted sticky before the screen starts, so the screen still receives the event
                // when it registers with the bus afterwards.
                EventBus.getDefault().postSticky(new BiibEventDetailsEvent(event));
                context.startActivity(Utilities.getEventScreenIntent(context, event.attributes.start_at,
                        event.attributes.joined, event.attributes.membership_type, event.id));
            }
        });
    }

    @Override
    public int getItemCount() {
        return events.size();
    }
}
