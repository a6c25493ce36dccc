/*
 * Combines several list contents into one by copying each child item once, sorting by ListItem's
 * natural order and joining the children's topics.
 */
package app.list;

import app.core.EventBus.Topic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Items are merged from multiple lists and ordered by time. */
public class MergedList extends ListContent {
    public final Set<Topic> keys;
    public final List<ListItem> items;
    public final ListContent[] sources;
    public final long start, end;

    public MergedList(long start, long end, ListContent... sources) {
        this.start = start;
        this.end = end;
        this.sources = sources;

        int maxCount = 0;
        for (ListContent source : sources)
            maxCount += source.size();

        List<ListItem> items = new ArrayList<>(maxCount);
        Set<Topic> keys = new HashSet<>(maxCount);

        for (ListContent source : sources) {
            for (int i = 0; i < source.size(); i++)
                items.add(source.getItem(i));
            keys.addAll(source.getTopics());
        }

        // Collections.sort is stable, so items that compare equal keep their source order;
        // WarningRows stay ahead of later sources.
        Collections.sort(items);
        this.items = items;
        this.keys = keys;
    }

    @Override
    public Set<Topic> getTopics() {
        return keys;
    }

    @Override
    public ListItem getItem(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
