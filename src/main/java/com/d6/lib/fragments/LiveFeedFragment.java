package com.d6.lib.fragments;

/**
 * The live feed tab: items of every kind.
 */
public class LiveFeedFragment extends FeedItemListFragment {
    @Override
    public String getType() {
        return null;
    }
}
