// Small replacement for FlexibleAdapter (served only as Java 21 bytecode, which does not load
// here): an item shown as the header of a section.
package eu.davidea.flexibleadapter.items;

import androidx.recyclerview.widget.RecyclerView;

public interface IHeader<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {
}
