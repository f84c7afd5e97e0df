/*
 * Registers the first stored feed automatically: it builds a new active, unsynced user feed for it
 * with a random UUID and serial -1, sends it through LoginActivity first when the feed is secure,
 * and then asks DataServiceHelper to register it. Results come back as local broadcasts on
 * "DATA_INTENT", which the receiver only gets between onStart and onStop. A successful
 * registration starts content loading for the same list, and loaded content opens MainActivity. A
 * failure, a partial registration or a cancelled login just finishes the activity.
 */
package com.d6.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.d6.lib.D6CommunicatorApplication;
import com.d6.lib.R;
import com.d6.lib.daos.DaoSession;
import com.d6.lib.models.Feed;
import com.d6.lib.models.UserFeed;
import com.d6.lib.receivers.ContentBroadcastListener;
import com.d6.lib.receivers.DataServiceBroadcastReceiver;
import com.d6.lib.receivers.RegistrationBroadcastListener;
import com.d6.lib.services.DataServiceHelper;

import java.util.ArrayList;
import java.util.UUID;

public class AutoRegisterActivity extends Activity {

    private DaoSession daoSession;
    private DataServiceHelper dataServiceHelper;
    // Local components
    private DataServiceBroadcastReceiver dataServiceBroadcastReceiver;
    private UserFeed userFeed;
    private ArrayList<UserFeed> userFeedArrayList;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_load);

        // External components
        daoSession = ((D6CommunicatorApplication) getApplication()).getDaoSession();
        dataServiceHelper = DataServiceHelper.getInstance(getApplicationContext());

        // Local components
        dataServiceBroadcastReceiver  = new DataServiceBroadcastReceiver();


        //Load the first feed in the database
        Feed autoFeed = this.daoSession.getFeedDao().loadAll().get(0);

        //Create a new userFeed to register with.
        userFeed = new UserFeed(autoFeed.getIdentifier());
        // The new user feed takes the identifier of the first row from loadAll, so an empty feed
        // table makes get(0) throw an IndexOutOfBoundsException.
        userFeed.setUuid(UUID.randomUUID().toString());
        userFeed.setFeed(autoFeed);
        userFeed.setSynced(false);
        userFeed.setActive(true);
        userFeed.setSerial(-1L); //New registration so set serial to -1


        // This one-element list is passed to both registerFeeds and loadAllContent, so both act on
        // the same userFeed object.
        userFeedArrayList = new ArrayList<UserFeed>();
        userFeedArrayList.add(userFeed);

        //Check to see if the login is required.
        if(autoFeed.getSecure()) {

            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // Putting the user feed in as an extra requires UserFeed to be Parcelable or
            // Serializable; LoginActivity receives a copy, not this object.
            intent.putExtra("userFeed", userFeed);
            startActivityForResult(intent,1);
        }else{
            // Make server call
            dataServiceHelper.registerFeeds(userFeedArrayList);
        }

        // Listener for registration finishing
        dataServiceBroadcastReceiver.setRegistrationBroadcastListener(new RegistrationBroadcastListener() {

            @Override
            public void onRegistrationSuccessful() {

                // Registration done, load the content for the new feed.
                dataServiceHelper.loadAllContent(userFeedArrayList);
            }

            // A partial registration is handled like a failure: no content is loaded and the
            // activity closes.
            @Override
            public void onRegistrationPartiallySuccessful() {

                finish();
            }

            @Override
            public void onRegistrationFailure() {

                finish();
            }

            // Deregistration events are ignored here.
            @Override
            public void onDeregistrationSuccessful()  { }

            @Override
            public void onDeregistrationFailure()     { }
        });

        // Listener for content loading finishing
        dataServiceBroadcastReceiver.setContentBroadcastListener(new ContentBroadcastListener() {

            @Override
            public void onContentLoaded() {

                // Now this starts the main activity.
                launchMainActivity();
            }

            @Override
            public void onContentLoadFailed() {

                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The request code 1 is never checked; only RESULT_OK from the login goes on to
        // registration, and anything else, such as a back press, closes the activity.
        if (resultCode == RESULT_OK) {

            // Make server call
            dataServiceHelper.registerFeeds(userFeedArrayList);
        } else {

            finish();
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Register broadcast receiver
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(dataServiceBroadcastReceiver, new IntentFilter("DATA_INTENT"));
    }

    @Override
    protected void onStop() {

        // Unregister broadcast receiver
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dataServiceBroadcastReceiver);

        super.onStop();
    }

    private void launchMainActivity() {

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        // Finishing after the start keeps this activity off the back stack, so going back from
        // MainActivity does not return here.
        finish();
    }
}
