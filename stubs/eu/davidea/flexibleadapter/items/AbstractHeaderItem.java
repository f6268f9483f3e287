// Small replacement for FlexibleAdapter (served only as Java 21 bytecode, which does not load
// here): base class of the section headers.
package eu.davidea.flexibleadapter.items;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractHeaderItem<VH extends RecyclerView.ViewHolder> extends AbstractFlexibleItem<VH>
        implements IHeader<VH> {
}
