/*
 * Handles a tap on a list row: it hides the soft keyboard for the tapped view's window, then
 * passes the item's URI to the adapter's OnLocationSelectedListener.
 */
package app.list;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class ItemClickListener implements View.OnClickListener {
    public final ItemAdapter adapter;
    public final ListItem item;

    public ItemClickListener(ItemAdapter adapter, ListItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // Hide the keyboard before opening the item
        ((InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
        // The item is the one captured when the row was bound.
        adapter.handler.onLocationSelected(item.getUri());
    }
}
