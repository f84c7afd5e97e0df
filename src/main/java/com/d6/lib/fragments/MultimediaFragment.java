/*
 * Gives the list fragment the type key "multimedia" for this tab.
 */
package com.d6.lib.fragments;

/**
 * The gallery tab.
 */
public class MultimediaFragment extends FeedItemListFragment {
    @Override
    public String getType() {
        return "multimedia";
    }
}
