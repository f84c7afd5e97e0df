package com.d6.lib.services;

import android.content.Context;
import android.content.Intent;

import com.d6.lib.models.UserFeed;

import java.util.ArrayList;

/**
 * Starts DataService for each server task; results come back as "DATA_INTENT" broadcasts and bus
 * events.
 */
public class DataServiceHelper {
    private static DataServiceHelper instance;
    private final Context context;

    private DataServiceHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DataServiceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DataServiceHelper(context);
        }
        return instance;
    }

    public void loadGlobalSettings() {
        start(DataService.SETTINGS, null);
    }

    public void registerFeeds(ArrayList<UserFeed> feeds) {
        start(DataService.REGISTRATION, feeds);
    }

    public void deregisterFeeds(ArrayList<UserFeed> feeds) {
        start(DataService.DEREGISTRATION, feeds);
    }

    public void loadAllContent(ArrayList<UserFeed> feeds) {
        start(DataService.CONTENT, feeds);
    }

    /** Sends the push registration id with the given feeds. */
    public void updateUser(ArrayList<UserFeed> feeds) {
        start(DataService.USER, feeds);
    }

    /** Loads the server's sponsored banners of a type ("mobile", "grey_block") into AdConfigCache. */
    public void loadAds(String type) {
        context.startService(new Intent(context, DataService.class).setAction(DataService.ADS).putExtra(DataService.AD_TYPE, type));
    }

    private void start(String action, ArrayList<UserFeed> feeds) {
        context.startService(new Intent(context, DataService.class).setAction(action).putExtra(DataService.FEEDS, feeds));
    }
}
