/*
 * Base type for list rows. Each item supplies a layout id, binds its data into an inflated view
 * and names a URI target, and items are ordered ascending by sortKey.
 */
package app.list;

import android.view.View;
import android.view.ViewGroup;

import java.net.URI;

public abstract class ListItem implements Comparable {
    public final long sortKey;

    public ListItem(long sortKey) {
        this.sortKey = sortKey;
    }

    public abstract int getLayoutId();

    public abstract void bindView (ViewGroup parent, View v);

    public abstract URI getUri();

    @Override
    public int compareTo(Object another) {
        long a = this.sortKey;
        long b = ((ListItem)another).sortKey;
        // Explicit comparisons are used instead of subtracting the keys, which avoids overflow.
        // For example, Long.MAX_VALUE against 0 gives 1.
        return a < b ? -1 : a > b ? 1 : 0;
    }

    public boolean isActiveAt(long time) {
        return true;
    }
}
