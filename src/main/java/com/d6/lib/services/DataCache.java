package com.d6.lib.services;

import android.content.Context;

/**
 * The process's data cache, created with the application.
 */
public class DataCache {
    private static DataCache instance;

    public static synchronized DataCache getInstance(Context context) {
        if (instance == null) {
            instance = new DataCache();
        }
        return instance;
    }
}
