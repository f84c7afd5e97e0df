package com.d6.lib.utils;

/**
 * The app's own colour, used until a feed's settings give theirs.
 */
public class Reskin {
    public static String colorResource = "#1565C0";
}
