/*
 * Loads a Typeface from the app's assets the first time a path is asked for, then returns that
 * same cached object for every later call with that path, under a class-wide lock.
 */
package com.d6.lib.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Fonts from the assets folder, each loaded once.
 */
public class TypeFaces {
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    public static synchronized Typeface get(Context context, String assetPath) {
        if (!cache.containsKey(assetPath)) {
            cache.put(assetPath, Typeface.createFromAsset(context.getAssets(), assetPath));
        }
        return cache.get(assetPath);
    }
}
