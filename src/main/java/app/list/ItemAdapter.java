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
        // The time is read once here. buildItems filters against it, so an item that expires later
        // stays shown until a new adapter is built.
        now = TimeKey.TERTIARY.getTimestamp();
        items = buildItems();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int p1) {
        return items.get(p1).getLayoutId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder p1, int p2) {
        ItemHolder holder = (ItemHolder)p1;
        ListItem item = items.get(p2);
        // A recycled row must not keep the previous row's target; bindView may set its own.
        holder.itemView.setOnClickListener(null);
        item.bindView(parentView, holder.itemView);
        // Only items whose URI has a scheme get a click listener.
        if (item.getUri().getScheme() != null) {
            holder.itemView.setOnClickListener(new ItemClickListener(this, item));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p1, int p2) {
        // Kept so onBindViewHolder can pass the parent to bindView. It holds the parent from the
        // most recent call here.
        parentView = p1;
        return new ItemHolder(LayoutInflater.from(p1.getContext()).inflate(p2, p1, false));
    }

    /**
     * Keeps the source order and drops every item that is inactive at now.
     */
    public final ArrayList<ListItem> buildItems() {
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
