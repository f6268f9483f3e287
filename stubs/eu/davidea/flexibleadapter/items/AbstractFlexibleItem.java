// Small replacement for FlexibleAdapter (served only as Java 21 bytecode, which does not load
// here): base class of the list items.
package eu.davidea.flexibleadapter.items;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {
}
