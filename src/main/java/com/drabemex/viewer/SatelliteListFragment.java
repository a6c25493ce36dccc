/*
 * Shows a scrolling list whose content comes from a location URI in the fragment arguments and a
 * time range from ListContent. onCreateView builds the RecyclerView and the first ListContent.
 * setListModel swaps each new model into a reused ItemAdapter and re-subscribes to the model's
 * topics plus the satellite state cache. Topic changes rebuild the list, or refresh it in place on
 * clock ticks while the range still fits. The tertiary time key runs only for locations other than
 * MAIN and SATELLITES and stops when the view is destroyed.
 */
package com.drabemex.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabemex.observable_keys.FlaresKey;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.PassesKey;
import com.drabemex.observable_keys.SatelliteStateCache;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.viewer_pro.R;

import app.core.AppLog;
import app.core.EventBus;

import app.list.ItemAdapter;
import app.list.ListContent;
import app.list.ListItem;
import app.list.MergedList;

import java.net.URI;
import java.util.HashSet;

import ui.UriChangeListener;

/**
 * A fragment representing a list of Items.
 */
public class SatelliteListFragment extends Fragment {
    public interface OnLocationSelectedListener {
        void onLocationSelected(URI location);
    }
    public EventBus.BaseTopicListener dataListener;
    /**
     * Default target for item clicks; onAttach replaces it with the host activity when that
     * activity implements the interface.
     */
    public OnLocationSelectedListener listener = UriChangeListener.INSTANCE;

    /**
     * Stays MAIN unless onCreate finds a list_location argument.
     */
    public URI listLocation = NavigationKey.MAIN;
    public RecyclerView recyclerView;
    public ItemAdapter adapter;

    public ListContent listModel;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnLocationSelectedListener) {
            listener = (OnLocationSelectedListener) context;
        }
        // Before onCreateView has set a model, this only drops an old listener; with a model kept
        // from an earlier view, it resubscribes.
        refreshDataListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args;
        if ((args = getArguments()) != null && args.containsKey("list_location")) {
            listLocation = NavigationKey.create(getArguments().getString("list_location"));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.list_menu, menu);
            MenuItem item = menu.findItem(R.id.action_add_satellite);
            if (item != null) {
                // The add-satellite entry is shown only on the SATELLITES list.
                item.setVisible(listLocation.equals(NavigationKey.SATELLITES));
            }
        } catch(NullPointerException e) {
            AppLog.error("NullPointerException in onCreateOptionsMenu", e);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            final ViewGroup container,
            Bundle savedInstanceState) {
        // Only lists other than MAIN and SATELLITES need the tertiary clock ticking.
        if (!listLocation.equals(NavigationKey.MAIN) && !listLocation.equals(NavigationKey.SATELLITES)) {
            TimeKey.TERTIARY.start(getActivity());
        } else {
            TimeKey.TERTIARY.stop();
        }
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);
        // Setup runs only when the inflated layout root is itself a RecyclerView; otherwise no
        // model is set.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            this.recyclerView = (RecyclerView) view;
            this.recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            final DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this.recyclerView.getContext(), LinearLayoutManager.VERTICAL);
            this.recyclerView.addItemDecoration(mDividerItemDecoration);
            long start = ListContent.rangeStart();
            long end = ListContent.rangeEnd(listLocation);
            setListModel(ListContent.forUri(listLocation, start, end));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TimeKey.TERTIARY.stop();
        // Unregistering here keeps change events from reaching a listener that uses the destroyed
        // RecyclerView.
        if (dataListener != null) {
            EventBus.unregister(dataListener);
            dataListener = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.action_add_satellite) {
            startActivity(new Intent(getContext(),
                    AddSatelliteActivity.class
            ));
        }
        // result stays false in every case, so the selection is not reported as consumed.
        return result;
    }

    /**
     * Compares by identity, so a new model object always replaces the old one. Needs recyclerView
     * set by onCreateView. The adapter is kept, and only its source and items are swapped.
     */
    public final void setListModel(ListContent listModel) {
        if (listModel != this.listModel) {
            this.listModel = listModel;
            refreshDataListener();
            if (adapter != null) { // update list
                adapter.source = listModel;
                adapter.items = adapter.buildItems();
                adapter.notifyDataSetChanged();
            } else {
                adapter = new ItemAdapter(listModel, listener);
            }
            recyclerView.setAdapter(adapter);
        }
    }

    public final void refreshDataListener() {
        if (dataListener != null) {
            EventBus.unregister(dataListener);
            dataListener = null;
        }
        if (listModel != null) {
            final HashSet<EventBus.Topic> topics = new HashSet<>(listModel.getTopics());
            topics.add(SatelliteStateCache.INSTANCE);
            dataListener = new EventBus.BaseTopicListener(topics) {
                @Override
                public void onTopicChanged(EventBus.Topic source) {
                    boolean handled = false;
                    // Changes that arrive during a layout pass or a scroll are dropped, not
                    // deferred; the list catches up on the next topic change.
                    if (!recyclerView.isComputingLayout() &&
                            recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        long start = ListContent.rangeStart();
                        long end = ListContent.rangeEnd(listLocation);
                        if (source == SatelliteStateCache.INSTANCE) {
                            adapter.notifyDataSetChanged();
                        }
                        if (listModel instanceof MergedList) {
                            final MergedList currentList = (MergedList) listModel;
                            if (source instanceof FlaresKey || source instanceof PassesKey) {
                                // update merged list
                                setListModel(new MergedList(currentList.start, currentList.end, currentList.sources));
                                handled = true;
                            } else if (source == TimeKey.TERTIARY && start >= currentList.start && end <= currentList.end && adapter != null) {
                                final long now = TimeKey.TERTIARY.getTimestamp();
                                // A clock that went backwards, or any item no longer active at
                                // now, forces a rebuild; the loop stops at the first such item.
                                boolean invalidate = now < adapter.now;
                                adapter.now = now;
                                for (ListItem item : adapter.items) {
                                    invalidate |= !item.isActiveAt(now);
                                    if (invalidate) break;
                                }
                                if (invalidate) {
                                    // rebuild the items
                                    adapter.items = adapter.buildItems();
                                    adapter.notifyDataSetChanged();
                                }
                                handled = true;
                            }
                        }
                        // full update
                        if (!handled) {
                            // Anything not handled above, including every satellite state change,
                            // rebuilds the model from the location and the current range.
                            setListModel(ListContent.forUri(listLocation, start, end));
                        }
                    }
                }
            };
            EventBus.register(dataListener);
        }
    }
}
