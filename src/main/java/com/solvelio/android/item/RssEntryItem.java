/*
 * Turns one RssEntry into a FlexibleAdapter list row. The adapter inflates item_rss_entry and
 * builds a ViewHolder that caches the image view and two text views. It then calls bindViewHolder
 * to fill those views from the entry. Items count as equal when their entries share a url, even if
 * other fields differ.
 */
package com.solvelio.android.item;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelio.android.R;
import com.solvelio.android.model.RssEntry;
import com.squareup.picasso.Picasso;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class RssEntryItem extends AbstractFlexibleItem<RssEntryItem.ViewHolder> {

    private RssEntry rssEntry;

    public RssEntry getRssEntry() {
        return rssEntry;
    }

    public void setRssEntry(RssEntry rssEntry) {
        this.rssEntry = rssEntry;
    }

    public RssEntryItem(RssEntry rssEntry) {
        this.rssEntry = rssEntry;
    }

    @Override
    public boolean equals(Object inObj) {
        if (inObj instanceof RssEntryItem) {
            RssEntryItem inItem = (RssEntryItem) inObj;
            // This entry's url must be non-null. All other fields are ignored, so an entry with an
            // updated title but the same url still matches.
            return this.rssEntry.url.equals(inItem.rssEntry.url);
        }
        return false;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_rss_entry;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        Context mContext = holder.itemView.getContext();

        // When the image URL is null or empty, no load runs and the image view is cleared.
        if (this.rssEntry.imageUrl != null && !"".equals(this.rssEntry.imageUrl)) {
            // The grey placeholder shows while the image loads. Because rows are recycled, loading
            // into the same ImageView replaces any earlier Picasso request for that view.
            Picasso.with(mContext)
                    .load(this.rssEntry.imageUrl)
                    .placeholder(R.drawable.bg_grey)
                    .into(holder.rssEntryImage);
        } else {
            // Cancelling first stops a pending load from a previously bound entry from landing in
            // this recycled row after it has been cleared.
            Picasso.with(mContext).cancelRequest(holder.rssEntryImage);
            holder.rssEntryImage.setImageDrawable(null);
        }
        holder.rssEntryTitle.setText(this.rssEntry.title);
        // The description must be non-null because it is trimmed before display. The title is
        // passed straight to the TextView.
        holder.rssEntryDescription.setText(this.rssEntry.description.trim());
    }

    class ViewHolder extends FlexibleViewHolder {
        View itemView;
        TextView rssEntryDescription, rssEntryTitle;

        ImageView rssEntryImage;

        ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            this.itemView = view;

            rssEntryImage = view.findViewById(R.id.imv_rssEntry_image);
            rssEntryTitle = view.findViewById(R.id.tv_rssEntry_title);
            rssEntryDescription = view.findViewById(R.id.tv_rssEntry_description);
        }
    }
}
