/*
 * Binds a list of Run objects into run-history rows: a map image or category icon, a type label,
 * sync and fraud badges, the date and weekday, distance and duration. The list given to the
 * constructor is held by reference. add, remove and update edit it in place and then send the
 * matching RecyclerView notification, so callers should change rows through these methods. Tapping
 * a row posts that row's run as a sticky RunEvent and then starts RunDetailsActivity.
 */
package com.solvelio.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvelio.android.R;
import com.solvelio.android.event.RunEvent;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.Run;
import com.solvelio.android.ui.run.RunDetailsActivity;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

@Deprecated
public class RunHistoryAdapter extends RecyclerView.Adapter<RunHistoryAdapter.SimpleViewHolder> {

    private final Context mContext;
    private ArrayList<Run> mData;

    /**
     * An index of -1 means append. With 3 items, -1 becomes 3. Any other index goes straight to
     * ArrayList.add, which throws for values below 0 or above the size.
     */
    public void add(Run run, int index) {
        if (index == -1) {
            index = getItemCount();
        }
        mData.add(index, run);
        notifyItemInserted(index);
    }

    public void remove(int position) {
        // Positions at or past the end are ignored, so a stale position after earlier removals
        // does nothing.
        if (position < getItemCount()) {
            mData.remove(position);
            notifyItemRemoved(position);
            // The rows from the removed position onward are rebound so their bound positions match
            // their shifted places. The count given is the new list size, which always reaches
            // past the last shifted row.
            notifyItemRangeChanged(position, mData.size());
        }
    }

    /**
     * Only the three sync fields are copied onto the Run already in the list, so every other field
     * of the stored object stays unchanged before the row is rebound.
     */
    public void update(Run run, int position) {
        if (position < getItemCount()) {
            Run temp = mData.get(position);
            temp.syncActivity = run.syncActivity;
            temp.syncMetric = run.syncMetric;
            temp.syncGPS = run.syncGPS;
            notifyItemChanged(position);
        }
    }

    /**
     * Caches the badge, icon and text views of one item_run_history row so binding does not search
     * the layout again.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public final ImageView runHistoryTypeIV;
        public final ImageView runSyncIV;
        public final ImageView runVerifyingIV;
        public final ImageView runFraudVerifiedIV;
        public final TextView runHistoryDateTV;
        public final TextView runHistoryDayTV;
        public final TextView runHistoryTypeTV;
        public final TextView runHistoryDistanceTV;
        public final TextView runHistoryTimerTV;

        public SimpleViewHolder(View view) {
            super(view);
            runHistoryTypeIV = (ImageView) view.findViewById(R.id.runHistoryTypeIV);
            runSyncIV = (ImageView) view.findViewById(R.id.syncIV);
            runVerifyingIV = (ImageView) view.findViewById(R.id.verifyingIV);
            runFraudVerifiedIV = (ImageView) view.findViewById(R.id.fraudVerifiedIV);

            runHistoryDateTV = (TextView) view.findViewById(R.id.runHistoryDateTV);
            runHistoryDayTV = (TextView) view.findViewById(R.id.runHistoryDayTV);
            runHistoryTypeTV = (TextView) view.findViewById(R.id.runHistoryTypeTV);
            runHistoryDistanceTV = (TextView) view.findViewById(R.id.runHistoryDistanceTV);
            runHistoryTimerTV = (TextView) view.findViewById(R.id.runHistoryTimerTV);
        }
    }

    public RunHistoryAdapter(Context context, ArrayList<Run> dataSet) {
        mContext = context;
        mData = dataSet;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_run_history, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        // The run is taken at the holder's current adapter position. The click listener below
        // captures this object.
        final Run run = mData.get(holder.getAdapterPosition());

        // A null mapUrl shows the basic icon. An empty mapUrl picks the icon by category. Any
        // other value is loaded as the map image, without fit().
        if (run.mapUrl != null) {
            if (!"".equals(run.mapUrl)) {
                Picasso.with(mContext).load(run.mapUrl).into(holder.runHistoryTypeIV);
            } else {
                switch (run.category) {
                    case "basic_run":
                        Picasso.with(mContext).load(R.drawable.ic_run_basic).fit().into(holder.runHistoryTypeIV);
                        break;
                    case "distance_run":
                        Picasso.with(mContext).load(R.drawable.ic_run_distance).fit().into(holder.runHistoryTypeIV);
                        break;
                    case "timed_run":
                        Picasso.with(mContext).load(R.drawable.ic_run_time).fit().into(holder.runHistoryTypeIV);
                        break;
                    default:
                        Picasso.with(mContext).load(R.drawable.ic_run_basic).fit().into(holder.runHistoryTypeIV);
                        break;
                }
            }
        } else {
            Picasso.with(mContext).load(R.drawable.ic_run_basic).fit().into(holder.runHistoryTypeIV);
        }

        // Unknown categories read BASIC RUN, the same fallback the icon uses.
        switch (run.category) {
            case "basic_run":
                holder.runHistoryTypeTV.setText("BASIC RUN");
                break;
            case "distance_run":
                holder.runHistoryTypeTV.setText("DISTANCE RUN");
                break;
            case "timed_run":
                holder.runHistoryTypeTV.setText("TIME RUN");
                break;
            default:
                holder.runHistoryTypeTV.setText("BASIC RUN");
                break;
        }

        // The sync icon shows only when syncGPS equals "no" exactly; null or any other value hides
        // it.
        if ("no".equals(run.syncGPS)) {
            holder.runSyncIV.setVisibility(View.VISIBLE);
        } else {
            holder.runSyncIV.setVisibility(View.GONE);
        }

        // A flag of 1 with verified 0 shows the verifying badge, and 1 with 1 shows the verified
        // badge. Any other pair hides both. Each branch sets both badges because holders are
        // reused across runs.
        if (run.fraudDetected == 1 && run.fraudVerified == 0) {
            holder.runVerifyingIV.setVisibility(View.VISIBLE);
            holder.runVerifyingIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MDSUtilities.showGenericAlert(mContext, "", mContext.getString(R.string.dialog_message_verifying));
                }
            });
            holder.runFraudVerifiedIV.setVisibility(View.GONE);
        } else if (run.fraudDetected == 1 && run.fraudVerified == 1) {
            holder.runVerifyingIV.setVisibility(View.GONE);
            holder.runFraudVerifiedIV.setVisibility(View.VISIBLE);
            holder.runFraudVerifiedIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MDSUtilities.showGenericAlert(mContext, "", mContext.getString(R.string.dialog_message_fraudVerified));
                }
            });
        } else {
            holder.runVerifyingIV.setVisibility(View.GONE);
            holder.runFraudVerifiedIV.setVisibility(View.GONE);
        }

        // The first ten characters of start_at are shown as the date, so start_at must be at least
        // ten characters long or substring throws.
        holder.runHistoryDateTV.setText(run.start_at.substring(0, 10));

        // Try the ISO format first, then fall back to the plain date-time format
        String FORMAT1 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        String FORMAT2 = "yyyy-MM-dd HH:mm:ss";
        // In FORMAT1 the Z is a quoted literal, so the time is read in the device's default time
        // zone. If neither format parses, the day view keeps whatever text the holder already had.
        SimpleDateFormat sdf1 = new SimpleDateFormat(FORMAT1);
        try {
            Date date = sdf1.parse(run.start_at);
            System.out.println(date);
            String day = Utilities.getDay(date);
            holder.runHistoryDayTV.setText(day);
        } catch (ParseException e) {
            SimpleDateFormat sdf2 = new SimpleDateFormat(FORMAT2);
            try {
                Date date = sdf2.parse(run.start_at);
                System.out.println(date);
                String day = Utilities.getDay(date);
                holder.runHistoryDayTV.setText(day);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }

        // The distance text is built only when a duration is present; otherwise the row reads Not
        // Available.
        if (run.duration != null) {
            holder.runHistoryDistanceTV.setText(Utilities.distanceUnitConversion(mContext, run.distance, true, true));
        } else {
            holder.runHistoryDistanceTV.setText("Not Available");
        }
        if (run.duration != null) {
            // A 12-character duration keeps its first 8 characters. Any other length is shown
            // unchanged.
            if (run.duration.length() == 12) {
                // Drop the last four characters of a 12-character duration
                String duration = run.duration.substring(0, run.duration.length() - 4);
                holder.runHistoryTimerTV.setText(duration);
            } else {
                String duration = run.duration;
                holder.runHistoryTimerTV.setText(duration);
            }
        } else {
            // Clearing the text keeps a recycled row from showing the previous run's duration.
            holder.runHistoryTimerTV.setText("");
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped run is handed over as the sticky RunEvent that RunDetailsActivity
                // reads, so it must be posted before the activity starts.
                EventBus.getDefault().postSticky(new RunEvent(run));
                Intent i = new Intent(mContext, RunDetailsActivity.class);
                mContext.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
