/*
 * Shows one Run as a row of the run history list and opens its details on tap. The row keeps a
 * RunHistoryHeaderItem, which FlexibleAdapter uses to group rows into sections. bindViewHolder
 * picks a type icon, sets the sync and verification badges, formats the start date in the
 * profile's time zone, and fills in distance and duration. On tap, the run is posted as a sticky
 * RunEvent on EventBus before RunDetailsActivity starts.
 */
package com.solvelio.android.item;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.solvelio.android.R;
import com.solvelio.android.event.RunEvent;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.model.Run;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.run.RunDetailsActivity;
import com.squareup.picasso.Picasso;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class RunHistoryItem extends AbstractFlexibleItem<RunHistoryItem.ViewHolder>
        implements ISectionable<RunHistoryItem.ViewHolder, RunHistoryHeaderItem> {

    private RunHistoryHeaderItem header;

    private Run run;

    public Run getRun() {
        return run;
    }

    public void setRun(Run run) {
        this.run = run;
    }

    public RunHistoryItem(Run run, RunHistoryHeaderItem header) {
        this.run = run;
        this.header = header;
    }

    @Override
    public boolean equals(Object inObj) {
        if (inObj instanceof RunHistoryItem) {
            RunHistoryItem inItem = (RunHistoryItem) inObj;
            // Equality depends only on the run id, so an updated Run with the same id counts as
            // the same row; the header is ignored.
            return this.run.id == inItem.run.id;
        }
        return false;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_run_history;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        Context mContext = holder.itemView.getContext();

        // Icon priority: a non-empty map URL wins. Otherwise the first non-empty id, in the order
        // checked below, picks a logo. Only when all of them are empty does the category choose a
        // generic run icon. E.g. with no map URL, an empty first id and a non-empty second id, the
        // second logo is shown.
        if (!TextUtils.isEmpty(run.mapUrl)) {
            Picasso.with(mContext).load(run.mapUrl).into(holder.runHistoryTypeIV);
        } else {
            if (!TextUtils.isEmpty(run.stravaActivityId)) {
                holder.runHistoryTypeIV.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_strava_logo_orange));
            } else if (!TextUtils.isEmpty(run.mapmyrunActivityId)) {
                holder.runHistoryTypeIV.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_mapmyrun_logo));
            } else if (!TextUtils.isEmpty(run.garminActivityId)) {
                holder.runHistoryTypeIV.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_garmin));
            } else if (!TextUtils.isEmpty(run.corosActivityId)) {
                holder.runHistoryTypeIV.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_coros));
            } else if (!TextUtils.isEmpty(run.submissionId)) {
                holder.runHistoryTypeIV.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_manual_submission_mini));
            } else {
                // The category must be non-null here, because switching on a null String throws
                // NullPointerException. Any value other than the two listed, including an empty
                // one, falls through to the basic icon.
                switch (run.category) {
                    case "timed_run":
                        Picasso.with(mContext).load(R.drawable.ic_run_time).fit().into(holder.runHistoryTypeIV);
                        break;
                    case "distance_run":
                        Picasso.with(mContext).load(R.drawable.ic_run_distance).fit().into(holder.runHistoryTypeIV);
                        break;
                    default:
                        Picasso.with(mContext).load(R.drawable.ic_run_basic).fit().into(holder.runHistoryTypeIV);
                }
            }
        }

        // The label comes from the category no matter which icon branch was taken.
        String typeRun = Utilities.getRunCategoryName(mContext, run.category);
        holder.runHistoryTypeTV.setText(typeRun);

        // The sync badge shows only when syncAchievement is exactly "no"; any other non-null value
        // hides it.
        if (run.syncAchievement.equals("no")) {
            holder.runSyncIV.setVisibility(View.VISIBLE);
        } else {
            holder.runSyncIV.setVisibility(View.GONE);
        }

        // A badge appears only when fraudDetected is 1: fraudVerified 0 shows the verifying icon
        // and 1 shows the verified icon. Every other combination hides both. Each branch sets both
        // views' visibility, because a recycled row may still carry the previous run's state.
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

        // Date
        Date dateStartAt = Utilities.parseDate(run.start_at);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // The profile's time zone decides which calendar day is printed. The same instant can give
        // different dates: 23:30 UTC is already the next day's date in a UTC+2 zone.
        String timeZoneString = ProfileManager.getSharedInstance()
                .getCurrentProfile(BaseApplication.getContext())
                .profileData.attributes.timezone;
        // An empty id falls back to the device zone. An id that Java does not recognise makes
        // TimeZone.getTimeZone return GMT.
        TimeZone timeZone = "".equals(timeZoneString) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneString);
        simpleDateFormat.setTimeZone(timeZone);
        String startDate = simpleDateFormat.format(dateStartAt);

        // The yyyy-MM-dd string is converted by Utilities before it is shown.
        startDate = Utilities.convertStringDateParamToMobileCalendar(startDate);
        holder.runHistoryDateTV.setText(startDate);

        Timber.d(dateStartAt.toString());

        // Day
        String dayToShow = Utilities.getDay(dateStartAt);
        // Unlike the date text, the day is computed by Utilities.getDay from the Date alone,
        // without the profile time zone being passed in.
        holder.runHistoryDayTV.setText(dayToShow);

        // Distance
        if (run.duration != null) {
            // The distance text is set only when duration is non-null, even though it reads
            // run.distance. A null duration shows the fixed text instead.
            String distanceInWords = Utilities.distanceUnitConversion(mContext, run.distance, true, true);
            holder.runHistoryDistanceTV.setText(distanceInWords);
        } else {
            holder.runHistoryDistanceTV.setText("Not Available");
        }

        // Timer: a 12-character duration is shown without its last four characters
        if (run.duration != null) {
            // A value of any length other than 12 is shown unchanged; a 12-character value keeps
            // its first 8 characters.
            if (run.duration.length() == 12) {
                String tempDis = run.duration.substring(0, run.duration.length() - 4);
                holder.runHistoryTimerTV.setText(tempDis);
            } else {
                String tempDis = run.duration;
                holder.runHistoryTimerTV.setText(tempDis);
            }
        } else {
            // The text is cleared explicitly so that a recycled row does not keep the previous
            // run's time.
            holder.runHistoryTimerTV.setText("");
        }

        // The listener captures this item's run and replaces the one set when this recycled view
        // was last bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RunDetailsActivity.class);
                // The sticky post must come before startActivity. A sticky event stays in EventBus
                // until it is removed, so RunDetailsActivity still receives it when it registers
                // after the post.
                EventBus.getDefault().postSticky(new RunEvent(run));
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public RunHistoryHeaderItem getHeader() {
        // FlexibleAdapter reads this to place the row under its section header. setHeader lets the
        // adapter swap the header given at construction.
        return header;
    }

    @Override
    public void setHeader(RunHistoryHeaderItem header) {
        this.header = header;
    }

    /**
     * Looks up each view once when the row is inflated, so that binding needs no repeated
     * findViewById calls.
     */
    class ViewHolder extends FlexibleViewHolder {
        View itemView;
        ImageView runHistoryTypeIV, runSyncIV, runVerifyingIV, runFraudVerifiedIV;
        TextView runHistoryDateTV, runHistoryDayTV, runHistoryTypeTV, runHistoryDistanceTV, runHistoryTimerTV;

        ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            this.itemView = view;

            runHistoryTypeIV = view.findViewById(R.id.runHistoryTypeIV);
            runSyncIV = view.findViewById(R.id.syncIV);
            runVerifyingIV = view.findViewById(R.id.verifyingIV);
            runFraudVerifiedIV = view.findViewById(R.id.fraudVerifiedIV);
            runHistoryDateTV = view.findViewById(R.id.runHistoryDateTV);
            runHistoryDayTV = view.findViewById(R.id.runHistoryDayTV);
            runHistoryTypeTV = view.findViewById(R.id.runHistoryTypeTV);
            runHistoryDistanceTV = view.findViewById(R.id.runHistoryDistanceTV);
            runHistoryTimerTV = view.findViewById(R.id.runHistoryTimerTV);
        }
    }
}
