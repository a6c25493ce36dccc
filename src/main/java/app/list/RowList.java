package app.list;

import java.util.ArrayList;

/** Rows stored by position; setting an item past the end pads the gap with null. */
public abstract class RowList extends ListContent {
    public final ArrayList<ListItem> items = new ArrayList<>();

    @Override
    public ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Writing at size() appends. Past the end, the gap fills with null first: size 2 and position
     * 5 pads 2–5, then 5 is replaced. Positions below size() replace.
     */
    public void setItem(int position, ListItem item) {
        if (position == items.size()) {
            items.add(item);
        } else {
            for (int i = items.size(); i <= position; i++)
                items.add(null);
            items.set(position, item);
        }
    }
}
