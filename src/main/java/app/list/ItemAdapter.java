/*
 * Feeds a RecyclerView from a ListContent. At construction it takes one timestamp from
 * TimeKey.TERTIARY and copies only the source items active at that moment into items, which then
 * backs the count, the view types and binding. Each row's view type is the item's layout id, so
 * onCreateViewHolder inflates that id directly. onBindViewHolder lets the item fill the view and
 * attaches an ItemClickListener that reports the item's URI to handler.
 */
package app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drabemex.observable_keys.TimeKey;
import com.drabemex.viewer.SatelliteListFragment;

import java.util.ArrayList;

public class ItemAdapter extends RecyclerView.Adapter {
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public final View itemView;

        public ItemHolder(View view) {
            super(view);
            this.itemView = view;
        }
    }

    public ListContent source;

    public ArrayList<ListItem> items;

    public final SatelliteListFragment.OnLocationSelectedListener handler;

    public ViewGroup parentView;

    public long now;

    public ItemAdapter(ListContent source, SatelliteListFragment.OnLocationSelectedListener handler) {
        this.source = source;
        this.handler = handler;
        // The timestamp is fixed here, and buildItems filters against this value rather than the
        // current time.
        now = TimeKey.TERTIARY.getTimestamp();
        items = buildItems();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the layout resource id as the view type lets onCreateViewHolder inflate
        // viewType with no lookup table.
        return items.get(position).getLayoutId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemHolder holder = (ItemHolder)viewHolder;
        ListItem item = items.get(position);
        // A recycled row must not keep the previous row's target; bindView may set its own.
        holder.itemView.setOnClickListener(null);
        item.bindView(parentView, holder.itemView);
        // Rows whose URI has no scheme get no click listener and stay unclickable.
        if (item.getUri().getScheme() != null) {
            holder.itemView.setOnClickListener(new ItemClickListener(this, item));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept so onBindViewHolder can pass the parent to bindView. It holds the parent from the
        // most recent call here.
        parentView = parent;
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    public final ArrayList<ListItem> buildItems() {
        // The capacity is the source size, the most the filtered list can hold. An empty source
        // yields an empty list.
        ArrayList<ListItem> items = new ArrayList<>(source.size());
        for (int i = 0; i < source.size(); i++) {
            ListItem item = source.getItem(i);
            if (item.isActiveAt(now)) {
                items.add(item);
            }
        }
        return items;
    }
}
