/*
 * Gives the list fragment the type key "resource" for this tab.
 */
package com.d6.lib.fragments;

/**
 * The resources tab.
 */
public class ResourceFragment extends FeedItemListFragment {
    @Override
    public String getType() {
        return "resource";
    }
}
