package com.d6.lib.fragments;

/**
 * The calendar tab: events.
 */
public class EventFragment extends FeedItemListFragment {
    @Override
    public String getType() {
        return "event";
    }
}
