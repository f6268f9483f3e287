// Small replacement for FlexibleAdapter (served only as Java 21 bytecode, which does not load
// here): an item that belongs to the section of a header.
package eu.davidea.flexibleadapter.items;

import androidx.recyclerview.widget.RecyclerView;

public interface ISectionable<VH extends RecyclerView.ViewHolder, H extends IHeader> extends IFlexible<VH> {

    H getHeader();

    void setHeader(H header);
}
