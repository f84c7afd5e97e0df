/*
 * Lists every stored Feed and checks those that have a UserFeed row. Taps become registration or
 * deregistration requests through DataServiceHelper. Results come back as local "DATA_INTENT"
 * broadcasts, handled only between onStart and onStop. A successful or partial registration, or a
 * successful deregistration, calls loadContent. Once content loads with at least one active feed,
 * MainActivity opens. A failure, or loaded content with no active feed, redraws the checks from
 * the database. A secure feed waits in loginFeed while LoginActivity runs and is registered only
 * when that screen returns RESULT_OK.
 */
package com.d6.lib.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.d6.lib.D6CommunicatorApplication;
import com.d6.lib.R;
import com.d6.lib.daos.DaoSession;
import com.d6.lib.daos.UserFeedDao;
import com.d6.lib.models.Feed;
import com.d6.lib.models.UserFeed;
import com.d6.lib.receivers.ContentBroadcastListener;
import com.d6.lib.receivers.DataServiceBroadcastReceiver;
import com.d6.lib.receivers.RegistrationBroadcastListener;
import com.d6.lib.services.DataServiceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Every feed the server offers, the followed ones checked. A tap follows a feed (a secure one
 * after LoginActivity) or unfollows it; then the content loads and the main screen opens.
 */
public class FeedActivity extends ActionBarActivity {
    private DaoSession daoSession;
    private DataServiceHelper dataServiceHelper;
    private DataServiceBroadcastReceiver dataServiceBroadcastReceiver;
    /**
     * Loaded once in onCreate; index i here is row i of the list, which both the click handler and
     * showFollowed depend on.
     */
    private List<Feed> feeds;
    private ListView list;
    /**
     * The unregistered UserFeed of a secure feed, held across the LoginActivity round trip.
     */
    private UserFeed loginFeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);
        daoSession = ((D6CommunicatorApplication) getApplication()).getDaoSession();
        dataServiceHelper = DataServiceHelper.getInstance(getApplicationContext());
        feeds = daoSession.getFeedDao().loadAll();
        List<String> titles = new ArrayList<>();
        for (Feed feed : feeds) {
            titles.add(feed.getTitle());
        }
        list = (ListView) findViewById(R.id.list_feed_choices);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(feeds.get(position));
            }
        });
        // Sets the initial checks before any broadcast arrives.
        showFollowed();

        dataServiceBroadcastReceiver = new DataServiceBroadcastReceiver();
        dataServiceBroadcastReceiver.setRegistrationBroadcastListener(new RegistrationBroadcastListener() {
            @Override
            public void onRegistrationSuccessful() {
                loadContent();
            }

            @Override
            public void onRegistrationPartiallySuccessful() {
                loadContent();
            }

            @Override
            public void onRegistrationFailure() {
                showFollowed();
            }

            @Override
            public void onDeregistrationSuccessful() {
                loadContent();
            }

            @Override
            public void onDeregistrationFailure() {
                showFollowed();
            }
        });
        dataServiceBroadcastReceiver.setContentBroadcastListener(new ContentBroadcastListener() {
            @Override
            public void onContentLoaded() {
                // Content can finish loading after the last feed was unfollowed; with no active
                // feed left the user stays on this screen instead of reaching an empty main
                // screen.
                if (activeFeeds().isEmpty()) {
                    showFollowed();
                } else {
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                }
            }

            @Override
            public void onContentLoadFailed() {
                showFollowed();
            }
        });
    }

    private List<UserFeed> activeFeeds() {
        return daoSession.getUserFeedDao().queryBuilder().where(UserFeedDao.Properties.Active.eq(true)).list();
    }

    private void showFollowed() {
        for (int i = 0; i < feeds.size(); i++) {
            // A feed counts as followed when any UserFeed row with its identifier exists, whatever
            // its active flag, while activeFeeds also requires active to be true.
            list.setItemChecked(i, daoSession.getUserFeedDao().load(feeds.get(i).getIdentifier()) != null);
        }
    }

    private void toggle(Feed feed) {
        UserFeed userFeed = daoSession.getUserFeedDao().load(feed.getIdentifier());
        // An existing row means the tap unfollows; the checks are redrawn only when the receiver's
        // callback fires.
        if (userFeed != null) {
            dataServiceHelper.deregisterFeeds(new ArrayList<>(Collections.singletonList(userFeed)));
            return;
        }
        // The new row takes the feed's identifier as its key and a random UUID for this
        // registration, and starts unsynced and active.
        userFeed = new UserFeed(feed.getIdentifier());
        userFeed.setUuid(UUID.randomUUID().toString());
        userFeed.setFeed(feed);
        userFeed.setSynced(false);
        userFeed.setActive(true);
        userFeed.setSerial(-1L);
        // Secure feeds are not registered yet; the request waits for LoginActivity's result.
        if (feed.getSecure()) {
            loginFeed = userFeed;
            startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class).putExtra("userFeed", userFeed), 1);
        } else {
            dataServiceHelper.registerFeeds(new ArrayList<>(Collections.singletonList(userFeed)));
        }
    }

    private void loadContent() {
        // Checks are redrawn first, since a registration or deregistration has just changed the
        // UserFeed rows.
        showFollowed();
        dataServiceHelper.loadAllContent(new ArrayList<>(activeFeeds()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK registers the held loginFeed; cancelling, back press or any other result
        // just redraws the checks.
        if (resultCode == RESULT_OK) {
            dataServiceHelper.registerFeeds(new ArrayList<>(Collections.singletonList(loginFeed)));
        } else {
            showFollowed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver lives from onStart to onStop, so callbacks reach only a visible screen, and
        // broadcasts sent while it is stopped are not delivered to it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(dataServiceBroadcastReceiver, new IntentFilter("DATA_INTENT"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dataServiceBroadcastReceiver);
        super.onStop();
    }
}
