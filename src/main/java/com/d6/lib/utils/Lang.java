package com.d6.lib.utils;

/**
 * The languages a user can choose, by their position in the settings screen's list.
 */
public class Lang {
    private static final String[] CODES = {"en", "fr"};

    public static String encodeLang(int choice) {
        return CODES[choice];
    }
}
