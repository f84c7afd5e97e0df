/*
 * Gives the list fragment the type key "news" for this tab.
 */
package com.d6.lib.fragments;

/**
 * The news tab.
 */
public class NewsFragment extends FeedItemListFragment {
    @Override
    public String getType() {
        return "news";
    }
}
