// Small replacement for FlexibleAdapter (served only as Java 21 bytecode, which does not load
// here): a RecyclerView.Adapter over IFlexible items. Each item gives its layout (its view type),
// makes and binds its view holder. With headers displayed, the header of a sectionable item is
// shown before the first item of its section. Positions count the shown headers.
package eu.davidea.flexibleadapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "FlexibleAdapter";
    private static int logLevel = Log.ASSERT + 1;

    // The boolean returned here is never read by this stub, which keeps no selection state; in the
    // library, a true result activates the tapped item.
    public interface OnItemClickListener {
        /** Returns true when the tap selected the item. */
        boolean onItemClick(View view, int position);
    }

    public OnItemClickListener mItemClickListener;
    private final List<T> items = new ArrayList<>();
    private final Map<Integer, T> itemsByViewType = new HashMap<>();
    private boolean headersShown;

    public FlexibleAdapter(List<T> items) {
        if (items != null) {
            for (T item : items) {
                addInternal(item);
            }
        }
    }

    /** Logs the adapter's changes at level and above, as android.util.Log levels. */
    public static void enableLogs(int level) {
        logLevel = level;
    }

    private static void log(String message) {
        // Only debug messages are written here, so any level above Log.DEBUG, like the default of
        // Log.ASSERT + 1, turns logging off.
        if (logLevel <= Log.DEBUG) {
            Log.d(TAG, message);
        }
    }

    public FlexibleAdapter<T> addListener(Object listener) {
        if (listener instanceof OnItemClickListener) {
            mItemClickListener = (OnItemClickListener) listener;
        }
        return this;
    }

    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(boolean displayHeaders) {
        if (displayHeaders != headersShown) {
            List<T> sectionItems = new ArrayList<>();
            for (T item : items) {
                if (!(item instanceof IHeader)) {
                    sectionItems.add(item);
                }
            }
            items.clear();
            headersShown = displayHeaders;
            for (T item : sectionItems) {
                addInternal(item);
            }
            notifyDataSetChanged();
        }
        return this;
    }

    public boolean addItem(T item) {
        int start = items.size();
        addInternal(item);
        log("addItem at " + start + ", " + (items.size() - start) + " row(s)");
        notifyItemRangeInserted(start, items.size() - start);
        return true;
    }

    private void addInternal(T item) {
        if (headersShown && item instanceof ISectionable) {
            IHeader header = ((ISectionable) item).getHeader();
            if (header != null && !items.contains(header)) {
                items.add((T) header);
            }
        }
        items.add(item);
    }

    public void removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            log("removeItem at " + position);
            notifyItemRemoved(position);
        }
    }

    public void updateItem(int position, T item, Object payload) {
        if (position >= 0 && position < items.size()) {
            items.set(position, item);
            log("updateItem at " + position);
            notifyItemChanged(position, payload);
        }
    }

    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void clear() {
        int count = items.size();
        items.clear();
        log("clear " + count + " row(s)");
        notifyItemRangeRemoved(0, count);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        T item = items.get(position);
        itemsByViewType.put(item.getLayoutRes(), item);
        return item.getLayoutRes();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        T item = itemsByViewType.get(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return item.createViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, new ArrayList<Object>());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        items.get(position).bindViewHolder(this, holder, position, payloads);
    }
}
