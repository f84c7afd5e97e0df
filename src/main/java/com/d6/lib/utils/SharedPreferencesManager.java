package com.d6.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small stored values: push registration id, the user's language choice, the signed-in
 * user and the feed the main screen shows (-1 for all).
 */
public class SharedPreferencesManager {
    private static SharedPreferencesManager instance;
    private final SharedPreferences preferences;

    private SharedPreferencesManager(Context context) {
        preferences = context.getSharedPreferences("d6communicator", Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesManager(context.getApplicationContext());
        }
        return instance;
    }

    /** The language the app starts in: the user's choice. */
    public int getBootLanguage() {
        return getLanguageChoice();
    }

    public int getLanguageChoice() {
        return preferences.getInt("language", 0);
    }

    public void setLanguageChoice(int choice) {
        preferences.edit().putInt("language", choice).apply();
    }

    public String getUserName() {
        return preferences.getString("user_name", "");
    }

    public String getUserEmail() {
        return preferences.getString("user_email", "");
    }

    public void setUser(String name, String email) {
        preferences.edit().putString("user_name", name).putString("user_email", email).apply();
    }

    public String getRegistrationId() {
        return preferences.getString("registration_id", "");
    }

    public void setRegistrationId(String registrationId) {
        preferences.edit().putString("registration_id", registrationId).apply();
    }

    /** True until an older install's feeds have been taken over. */
    public boolean isFirstTime() {
        return preferences.getBoolean("first_time", true);
    }

    public void setFirstTime(boolean firstTime) {
        preferences.edit().putBoolean("first_time", firstTime).apply();
    }

    public long getSelectedFeedId() {
        return preferences.getLong("selected_feed", -1);
    }

    public void setSelectedFeedId(long feedId) {
        preferences.edit().putLong("selected_feed", feedId).apply();
    }
}
