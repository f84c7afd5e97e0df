/*
 * Tab listing stored feed items whose type is "contact".
 */
package com.d6.lib.fragments;

/**
 * The contacts tab.
 */
public class ContactFragment extends FeedItemListFragment {
    @Override
    public String getType() {
        return "contact";
    }
}
