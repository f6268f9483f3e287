/*
 * Maps positions between the wrapped adapter and this one, in which each header takes one extra
 * slot. setSections sorts the headers and stores each under its adapter position;
 * isSectionHeaderPosition and sectionedPositionToPosition read that array to tell headers from
 * rows and to shift a row back to its wrapped index. View types are shifted so onCreateViewHolder
 * can tell which holder to build.
 */
package com.solvelio.android.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a list adapter and puts section headers between its rows. A header is inflated from
 * sectionResourceId and its title written into the TextView textResourceId; each Section names the
 * position in the wrapped list before which it stands. Changes to the wrapped adapter are passed
 * on. With no sections the wrapped rows show as they are.
 */
public class EventSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Header view type; wrapped types are shifted up by one in getItemViewType and back down in
     * onCreateViewHolder, so a wrapped type of 0 does not collide with it.
     */
    private static final int SECTION_TYPE = 0;

    private final Context context;
    private final int sectionResourceId;
    private final int textResourceId;
    private final RecyclerView.Adapter baseAdapter;
    /**
     * Headers keyed by their position in this adapter.
     */
    private final SparseArray<Section> sections = new SparseArray<>();

    public EventSectionAdapter(Context context, int sectionResourceId, int textResourceId, RecyclerView.Adapter baseAdapter) {
        this.context = context;
        this.sectionResourceId = sectionResourceId;
        this.textResourceId = textResourceId;
        this.baseAdapter = baseAdapter;

        // Every change of the wrapped adapter becomes a full refresh here. The headers keep their
        // positions, so setSections must be called again when rows come or go.
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = view.findViewById(textResourceId);
        }
    }

    /**
     * Replaces the headers. Each header is placed before the wrapped row it names, counting the
     * headers already placed before it.
     */
    public void setSections(Section[] newSections) {
        sections.clear();

        // Sorting a copy leaves the caller's array order alone, but sectionedPosition is written
        // onto the caller's Section objects.
        Section[] sorted = newSections.clone();
        Arrays.sort(sorted, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return Integer.compare(a.firstPosition, b.firstPosition);
            }
        });

        int offset = 0;
        for (Section section : sorted) {
            // Example: sections at wrapped positions 0 and 3 land at 0 and 4. Two sections with
            // the same firstPosition land in consecutive slots, both before that row.
            section.sectionedPosition = section.firstPosition + offset;
            // After the sort, keys arrive in ascending order, which is the case SparseArray.append
            // handles by adding at the end.
            sections.append(section.sectionedPosition, section);
            offset++;
        }

        notifyDataSetChanged();
    }

    private boolean isSectionHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    private int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            // Counts the headers at or before this position; valueAt runs in ascending key order,
            // so the first later header ends the loop. With headers at 0 and 4, position 5
            // subtracts two and maps to wrapped row 3, and position 1 maps to row 0.
            if (sections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            offset--;
        }
        return sectionedPosition + offset;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(context).inflate(sectionResourceId, parent, false);
            return new SectionViewHolder(view, textResourceId);
        }
        // Undoes the shift of getItemViewType before the wrapped adapter sees the type.
        return baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) holder).title.setText(sections.get(position).title);
        } else {
            // Mapped back first, so the wrapped adapter binds the row it knows by its own index.
            baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        // Each header adds one item to the wrapped count.
        return baseAdapter.getItemCount() + sections.size();
    }
}
