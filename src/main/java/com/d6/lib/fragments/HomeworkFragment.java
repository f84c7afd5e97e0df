/*
 * Homework tab: gives the list fragment the type key "homework", and opens a tapped row's stored
 * Homework record in HomeworkActivity.
 */
package com.d6.lib.fragments;

import android.content.Intent;

import com.d6.lib.activities.HomeworkActivity;
import com.d6.lib.models.FeedItem;

/**
 * The homework tab; a row opens the homework screen.
 */
public class HomeworkFragment extends FeedItemListFragment {
    @Override
    public String getType() {
        return "homework";
    }

    @Override
    protected void onItemClicked(FeedItem item) {
        Intent intent = new Intent(getActivity(), HomeworkActivity.class);
        // The Homework row shares its key with the FeedItem, since DataService.storeContent writes
        // both under one identifier.
        intent.putExtra("FEED_ITEM", daoSession.getHomeworkDao().load(item.getIdentifier()));
        startActivity(intent);
    }
}
