/*
 * Copies the UserFeed rows out of a separate database file, hands them to DataServiceHelper for
 * registration, then clears the first-time flag. Only the feed rows are carried over, and the
 * registration itself runs later in DataService.
 */
package com.d6.lib.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.d6.lib.daos.DaoMaster;
import com.d6.lib.models.UserFeed;
import com.d6.lib.utils.SharedPreferencesManager;

import java.util.ArrayList;

/**
 * Takes over an older install: the feeds its "d6school" database (same schema) holds are
 * registered again under this install.
 */
public class InstallationServiceHelper {
    private static InstallationServiceHelper instance;
    private final Context context;

    private InstallationServiceHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized InstallationServiceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new InstallationServiceHelper(context);
        }
        return instance;
    }

    public void registerFeeds() {
        // DevOpenHelper creates the file when it is absent, so with no older install the list is
        // empty.
        SQLiteDatabase database = new DaoMaster.DevOpenHelper(context, "d6school", null).getWritableDatabase();
        ArrayList<UserFeed> feeds = new ArrayList<>(new DaoMaster(database).newSession().getUserFeedDao().loadAll());
        database.close();
        DataServiceHelper.getInstance(context).registerFeeds(feeds);
        // Cleared as soon as registration is queued, not when it succeeds.
        SharedPreferencesManager.getInstance(context).setFirstTime(false);
    }
}
