package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporter (not served here): it logs the user it is told of.
 */
public class Crashlytics {
    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "user id " + identifier);
    }

    public static void setUserName(String name) {
        Log.i("Crashlytics", "user name " + name);
    }

    public static void setUserEmail(String email) {
        Log.i("Crashlytics", "user email " + email);
    }
}
