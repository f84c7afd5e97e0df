/*
 * Base for the main screen's tabs. Each subclass names an item type. onCreateView wraps a ListView
 * in a SwipeRefreshLayout, and each row shows title and body, bold while unread. load fetches the
 * tab's items with the pager's add-on, then search copies the matches into the adapter. The
 * fragment listens on the event bus while its view exists and reloads on ContentLoadedEvent. It
 * must be hosted by MainActivity, which supplies the refresh listener and the add-on.
 */
package com.d6.lib.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.d6.lib.D6CommunicatorApplication;
import com.d6.lib.activities.MainActivity;
import com.d6.lib.daos.DaoSession;
import com.d6.lib.event.ContentLoadedEvent;
import com.d6.lib.models.FeedItem;
import com.d6.lib.utils.D6Util;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A tab of the main screen: the stored feed items of one kind, newest first, limited by the pager's
 * add-on SQL, reloaded when content has loaded and pulled to refresh.
 */
public abstract class FeedItemListFragment extends Fragment implements Searchable {
    protected DaoSession daoSession;
    private SwipeRefreshLayout refreshLayout;
    private ArrayAdapter<FeedItem> adapter;
    /**
     * The full result of the last load; the adapter holds only the part matching the current
     * search.
     */
    private List<FeedItem> items = new ArrayList<>();
    /**
     * Kept so that a reload re-applies the user's current search.
     */
    private String query = "";

    // Otto finds subscribers on the registered object's own class, so this holds the handler.
    private final Object contentListener = new Object() {
        @Subscribe
        public void contentLoaded(ContentLoadedEvent event) {
            // Stops the pull-to-refresh spinner that MainActivity's listener started.
            refreshLayout.setRefreshing(false);
            load();
        }
    };

    /** The kind of item the tab lists, or null for all. */
    public abstract String getType();

    /** The stored items of a kind (all when null), newest first, limited by the add-on SQL. */
    public static List<FeedItem> query(DaoSession daoSession, String type, String addOn, boolean unreadOnly) {
        // With type "news", unreadOnly true and an empty add-on this gives "WHERE TYPE = ? AND
        // READ = 0 " plus " ORDER BY DATE DESC" with argument "news"; a null type uses "1", which
        // every row passes.
        String where = "WHERE " + (type == null ? "1" : "TYPE = ?") + (unreadOnly ? " AND READ = 0 " : " ") + addOn;
        String[] args = type == null ? new String[0] : new String[]{type};
        return daoSession.getFeedItemDao().queryRaw(where + " ORDER BY DATE DESC", args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        daoSession = ((D6CommunicatorApplication) getActivity().getApplication()).getDaoSession();
        refreshLayout = new SwipeRefreshLayout(getActivity());
        refreshLayout.setOnRefreshListener(((MainActivity) getActivity()).getRefreshListener());
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        // text1 is where ArrayAdapter puts toString(); getView overwrites it with the title.
        adapter = new ArrayAdapter<FeedItem>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                FeedItem item = getItem(position);
                TextView title = (TextView) row.findViewById(android.R.id.text1);
                title.setText(item.getTitle());
                // Both styles are set explicitly because a recycled row may carry the other one.
                title.setTypeface(null, item.getRead() ? Typeface.NORMAL : Typeface.BOLD);
                ((TextView) row.findViewById(android.R.id.text2)).setText(item.getBody());
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked(adapter.getItem(position));
            }
        });
        refreshLayout.addView(list);
        // load needs the adapter built above and the MainActivity pager adapter for the add-on.
        load();
        // Registering after refreshLayout exists keeps the handler from touching a null view;
        // onDestroyView unregisters it.
        D6Util.getInstance().getEventBus().register(contentListener);
        return refreshLayout;
    }

    @Override
    public void onDestroyView() {
        D6Util.getInstance().getEventBus().unregister(contentListener);
        super.onDestroyView();
    }

    /**
     * Does nothing here; subclasses override it to act on a tapped item.
     */
    protected void onItemClicked(FeedItem item) {
    }

    private void load() {
        items = query(daoSession, getType(), ((MainActivity) getActivity()).getMainPagerAdapter().getAddOn(), false);
        search(query);
    }

    @Override
    public void search(String query) {
        this.query = query;
        // Called before the view exists, the query is only stored and is applied by the load in
        // onCreateView.
        if (adapter == null) {
            return;
        }
        // An empty query matches every item, since every string contains the empty string.
        String text = query.toLowerCase(Locale.getDefault());
        adapter.clear();
        for (FeedItem item : items) {
            // A null title or body joins as the text "null", which a search can match.
            if ((item.getTitle() + "\n" + item.getBody()).toLowerCase(Locale.getDefault()).contains(text)) {
                adapter.add(item);
            }
        }
    }
}
